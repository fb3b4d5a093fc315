/*
 * Checks that attachments are routed by the tab they are picked in: the public tab's pickers send
 * with "to" 0 to nearby users, and the team tab's pickers send with "to" 1, the team id, to team
 * members anywhere. The single test sets up a picture store, a Documents/notes.txt file and two
 * peers, placed so that each tab reaches only one of them. It then sends a photo and the file from
 * each tab and a location from the public tab, reading what each peer receives. The helpers
 * pickNotes and sent are static and package-visible so other tests can reuse them.
 */
package com.bralerex;

import android.Manifest;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import com.bralerex.activity.HomeActivity;
import com.bralerex.activity.PublicChatActivity;
import com.bralerex.common.Constant;
import com.bralerex.go.chat.R;
import com.bralerex.network.ServiceType;
import com.bralerex.view.sephiroth.widget.HListView;
import com.google.android.gms.maps.GoogleMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import static com.bralerex.ChatTest.indexOf;
import static com.bralerex.ChatTest.next;
import static com.bralerex.PublicChatTest.rows;
import static com.bralerex.PublicChatTest.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 7: the attach picks of the public tab (com.selrador) and the team tab (com.ralmeren) each go to their own chat. */
public class AttachRoutingTest extends AppTestBase {
    private ActivityController<PublicChatActivity> screen;

    @After
    public void leaveScreen() {
        // Pauses the screen the test left resumed.
        if (screen != null) screen.pause();
    }

    /** The file explorer (its button is hidden in the panel) of that tab: Documents, then notes.txt. */
    static void pickNotes(PublicChatActivity chat, View tab, Class<? extends android.app.Activity> explorer) {
        tab.findViewById(R.id.btn_attach_file).performClick();
        // The explorer's list is the first child of its content view.
        ListView files = (ListView) ((ViewGroup) next(chat, explorer).findViewById(android.R.id.content)).getChildAt(0);
        // Entries are found by their text, so the order of entries on disk does not matter.
        files.performItemClick(null, indexOf(files, "Documents"), 0);
        files.performItemClick(null, indexOf(files, "notes.txt"), 0);
    }

    /** Waits until the tab's row with that text is acknowledged by the server, then returns what the peer got. */
    static JSONObject sent(View tab, String text, Peer peer) throws Exception {
        // The row must exist and reach status 2 before the peer's MESSAGE is awaited, so a send
        // that failed shows up here and not as a wait on the peer.
        idleUntil(() -> rows(tab).contains(text) && PublicChatTest.message(tab, text).getStatus() == 2);
        // The message is awaited on the given peer only, which is what makes each tab's reach
        // checkable.
        return peer.await(ServiceType.MESSAGE);
    }

    /** A picture store that gives no cursor. */
    public static class NoPictures extends DeviceProvider {
        /**
         * Returning null exercises the folder screens' handling of a missing cursor.
         */
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            return null;
        }
    }

    @Test
    @Config(shadows = ChatTest.Street.class)
    public void teamAndPublicPicksReachTheirOwnChat() throws Exception {
        // Three pictures, p1 to p3, are placed where ChatTest.Pictures looks.
        for (int i = 1; i <= 3; i++) ChatTest.picture(ChatTest.Pictures.DIR, "p" + i + ".png");
        // the picture store gives no cursor: both folder screens open empty
        Robolectric.buildContentProvider(NoPictures.class).create(MediaStore.AUTHORITY);
        // Both packages' folder screens open with no intent and, with no cursor, list nothing.
        assertEquals(0, open(com.selrador.gallery.TnDirectoryActivity.class, null).<GridView>findViewById(R.id.gv_galery)
                .getCount());
        assertEquals(0, open(com.ralmeren.gallery.TnDirectoryActivity.class, null).<GridView>findViewById(R.id.gv_galery)
                .getCount());
        // A fresh provider under the same authority takes over, now listing the three pictures.
        Robolectric.buildContentProvider(ChatTest.Pictures.class).create(MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File notes = new File(Environment.getExternalStorageDirectory(), "Documents/notes.txt");
        notes.getParentFile().mkdirs();
        Files.write(notes.toPath(), "notes".getBytes());
        // The account joins team 1 from another connection before signing in, so it is already on
        // team 1 when this device signs in.
        new Peer("fb-700", "Ash", 10.5, 106.7).send(ServiceType.UPDATE_INFO, new JSONObject().put("teamId", 1),
                ServiceType.UPDATE_INFO);
        Peer near = new Peer("p-near7", "Misty", 10.5, 106.7); // no team: only the public chat reaches her
        Peer mate = new Peer("p-mate7", "Brock", 48.8, 2.3); // team 1, far: only the team chat reaches him
        mate.send(ServiceType.UPDATE_INFO, new JSONObject().put("teamId", 1), ServiceType.UPDATE_INFO);
        HomeActivity home = signIn("fb-700", "Ash", 10.5, 106.7);
        click(home, R.id.btn_public_chat);
        screen = Robolectric.buildActivity(PublicChatActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        PublicChatActivity chat = screen.get();
        View all = tab(chat, 0), team = tab(chat, 1);

        // team tab: gallery folders, the folder's photos, one picked and sent
        chat.tabLayout.getTabAt(1).select();
        // Opens the panel holding the camera and gallery buttons.
        team.findViewById(R.id.btn_attach_more).performClick();
        // the camera asks for storage first; once the user grants it, the camera opens
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // With storage denied, the camera button only requests permissions.
        shadowOf(app()).denyPermissions(storage);
        team.findViewById(R.id.btn_attach_camera).performClick();
        shadowOf(app()).grantPermissions(storage);
        ShadowActivity.PermissionsRequest asked = shadowOf(chat).getLastRequestedPermission();
        // The request is answered by hand. new int[2] is two zeros, which is PERMISSION_GRANTED
        // for both requested permissions, so the camera then opens.
        chat.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[2]);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(chat).getNextStartedActivity().getAction());
        // The team tab's action button opens the com.ralmeren folder screen.
        team.findViewById(R.id.btn_action).performClick();
        com.ralmeren.gallery.TnDirectoryActivity folders = next(chat, com.ralmeren.gallery.TnDirectoryActivity.class);
        ((GridView) folders.findViewById(R.id.gv_galery)).performItemClick(null, 0, 0);
        com.ralmeren.gallery.TnPhotoActivity photos = next(folders, com.ralmeren.gallery.TnPhotoActivity.class);
        ((GridView) photos.findViewById(R.id.gv_galery)).performItemClick(null, 0, 0);
        click(photos, R.id.btn_send_photo);
        JSONObject got = sent(team, "p3.png", mate);
        // The photo arrives with type 6 and "to" 1, the team, with the file name as its text and
        // an uploaded url.
        assertEquals(6, got.getInt("type"));
        assertEquals(1, got.getLong("to"));
        assertEquals("p3.png", got.getString("text"));
        assertTrue(got.getString("url").startsWith(Constant.base_url + "uploads/"));
        pickNotes(chat, team, com.ralmeren.file.TnFileExplorerActivity.class);
        got = sent(team, "notes.txt", mate);
        // A file arrives with type 12. Its url is fetched below, and its content must match what
        // was written.
        assertEquals(12, got.getInt("type"));
        assertEquals(1, got.getLong("to"));
        assertEquals("notes", new String(new URL(got.getString("url")).openStream().readAllBytes()));

        // public tab: a photo from the strip, a file, the location; the nearby user's first message is the photo
        chat.tabLayout.getTabAt(0).select();
        all.findViewById(R.id.btn_attach_more).performClick();
        HListView strip = all.findViewById(R.id.lv_photo);
        // The strip fills from the picture store asynchronously; item 1 is p2.png.
        idleUntil(() -> strip.getAdapter() != null && strip.getAdapter().getCount() == 3);
        strip.performItemClick(null, 1, 1);
        idleFor(1000);
        all.findViewById(R.id.btn_action).performClick();
        got = sent(all, "p2.png", near);
        assertEquals(6, got.getInt("type"));
        // From the public tab the same kind of photo goes with "to" 0.
        assertEquals(0, got.getLong("to"));
        assertTrue(got.getString("url").startsWith(Constant.base_url + "uploads/"));
        pickNotes(chat, all, com.selrador.file.TnFileExplorerActivity.class);
        got = sent(all, "notes.txt", near);
        assertEquals(12, got.getInt("type"));
        assertEquals(0, got.getLong("to"));
        all.findViewById(R.id.btn_attach_location).performClick();
        GoogleMap shown = ChatTest.map(chat.getSupportFragmentManager().findFragmentById(R.id.v_attach)
                .getChildFragmentManager());
        // The fix arrives after the map is shown, and the marker needs a title before the location
        // can be sent.
        setLocation(-22.9, -43.2); // south and west
        idleUntil(() -> shown.getMarkers().size() == 1 && shown.getMarkers().get(0).getTitle() != null);
        all.findViewById(R.id.tv_location_help).performClick();
        // The text is the address from the ChatTest.Street shadow, while lat and lng are the fix
        // just set, not the sign-in location.
        got = sent(all, "1 Le Loi,Saigon,Vietnam", near);
        assertEquals(10, got.getInt("type"));
        assertEquals(0, got.getLong("to"));
        assertEquals(-22.9, got.getDouble("lat"), 1e-9);
        assertEquals(-43.2, got.getDouble("lng"), 1e-9);

        // Each tab lists only its own sends, in the order they were sent.
        assertEquals(List.of("p3.png", "notes.txt"), rows(team));
        assertEquals(List.of("p2.png", "notes.txt", "1 Le Loi,Saigon,Vietnam"), rows(all));
    }
}
