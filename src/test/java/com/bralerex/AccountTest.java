/*
 * Drives the account screens end to end under Robolectric against the chat server that AppTestBase
 * starts. Each test signs in with its own account id and walks from the home drawer into the
 * account, edit, avatar, settings and sessions screens. It checks what those screens show and what
 * the server holds afterwards. Server state is read back through Peer connections: either the same
 * account on another device, or a separate viewer whose USER_INFO request returns the profile as
 * other users see it. The private helpers at the end find views in the drawer, the toolbar menu
 * and the latest dialog.
 */
package com.bralerex;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bralerex.activity.HomeActivity;
import com.bralerex.activity.InfoActivity;
import com.bralerex.activity.PublicChatActivity;
import com.bralerex.activity.SessionsActivity;
import com.bralerex.activity.SettingActivity;
import com.bralerex.activity.UpdateInfoActivity;
import com.bralerex.activity.ViewPhotoActivity;
import com.bralerex.common.Common;
import com.bralerex.common.Constant;
import com.bralerex.common.PrefUtils;
import com.bralerex.common.Utils;
import com.bralerex.go.chat.R;
import com.bralerex.model.Message;
import com.bralerex.network.ServiceType;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.selrador.gallery.TnDirectoryActivity;
import com.selrador.gallery.TnPhotoActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J25 account, J26 name and mind, J27 avatar, J28 settings, J29 sessions. */
public class AccountTest extends AppTestBase {

    /**
     * The same account changes its mind and avatar from a second connection before this device
     * signs in. The account screen can therefore only show these values if it took them from the
     * server.
     */
    @Test
    public void accountScreenShowsTheUserAndReachesItsScreens() throws Exception {
        String sticker = Constant.base_url + "stickers/01/01.png";
        Peer sameUser = new Peer("fb-250", "Brock", 10.5, 106.7); // the account on another device
        sameUser.send(ServiceType.UPDATE_INFO, new JSONObject().put("mind", "Rock solid").put("avatar", sticker),
                ServiceType.UPDATE_INFO);
        HomeActivity home = signIn("fb-250", "Brock", 10.5, 106.7);
        drawer(home, R.id.btn_account).performClick();
        InfoActivity info = open(InfoActivity.class, next(home));
        assertEquals("Brock", text(info, R.id.tv_name));
        assertEquals("Rock solid", text(info, R.id.tv_status));
        assertEquals("Brock", ((CollapsingToolbarLayout) info.findViewById(R.id.clt_layout)).getTitle().toString());
        // The avatar loads asynchronously, so the looper is polled until the toolbar image holds
        // the bitmap that the loader cached for the sticker url.
        idleUntil(() -> shows(info.findViewById(R.id.im_toolbar), sticker));

        click(info, R.id.btn_name);
        Intent edit = next(info);
        assertEquals(UpdateInfoActivity.class.getName(), edit.getComponent().getClassName());
        // The edit screen picks its field from the "type" extra: 0 for the name button and 1 for
        // the mind button. A default of -1 makes a missing extra fail the assertion.
        assertEquals(0, edit.getIntExtra("type", -1));
        click(info, R.id.btn_mind);
        assertEquals(1, next(info).getIntExtra("type", -1));
        click(info, R.id.btn_session_active);
        assertEquals(SessionsActivity.class.getName(), next(info).getComponent().getClassName());
        click(info, R.id.btn_new_chat);
        // This is the same four-item dialog the drawer avatar opens; the avatar test uses its rows
        // as 0 view, 1 gallery, 2 camera and 3 remove.
        assertEquals(4, dialogList().getCount());
        // The help action opens the support url as the started intent's data.
        menu(info).performIdentifierAction(R.id.action_help, 0);
        assertEquals(Constant.url_support, next(info).getDataString());
    }

    @Test
    public void nameAndMindEditsReachHeaderAccountAndServer() throws Exception {
        HomeActivity home = signIn("fb-260", "Misty", 10.5, 106.7);
        drawer(home, R.id.tv_name).performClick();
        UpdateInfoActivity edit = open(UpdateInfoActivity.class, next(home));
        EditText field = edit.findViewById(R.id.et_info);
        assertEquals("Misty", field.getText().toString());
        field.setText("Misty W");
        menu(edit).performIdentifierAction(R.id.action_done, 0);
        assertTrue(edit.isFinishing());
        // The drawer header changes only after the server answers the edit, so the test waits
        // rather than asserting at once.
        idleUntil(() -> "Misty W".equals(text(drawer(home, R.id.tv_name))));

        drawer(home, R.id.btn_account).performClick();
        // A controller is kept, not just the activity, so the screen can be paused and resumed
        // after the mind edit.
        ActivityController<InfoActivity> info = Robolectric.buildActivity(InfoActivity.class, next(home)).setup();
        assertEquals("Misty W", text(info.get(), R.id.tv_name));
        click(info.get(), R.id.btn_mind);
        edit = open(UpdateInfoActivity.class, next(info.get()));
        ((EditText) edit.findViewById(R.id.et_info)).setText("Water first");
        menu(edit).performIdentifierAction(R.id.action_done, 0);
        idleUntil(() -> "Water first".equals(text(drawer(home, R.id.tv_mind))));
        // The screen was created before the mind edit, so only this pause and resume can bring the
        // new mind into tv_status.
        info.pause().resume();
        assertEquals("Water first", text(info.get(), R.id.tv_status));
        // the mind edit sends Common.name along, which the name's UPDATE_INFO reply had set
        JSONObject me = profile(Common.userId);
        // The viewer's profile shows that both edits reached the server, and that the later mind
        // update did not overwrite the name with an older one.
        assertEquals("Misty W", me.getString("name"));
        assertEquals("Water first", me.getString("mind"));
    }

    @Test
    public void avatarIsChosenTakenViewedAndRemoved() throws Exception {
        HomeActivity home = signIn("fb-270", "May", 10.5, 106.7);
        // A blank 1600×1200 JPEG is written to the cache dir. The Gallery provider registered
        // under the "media" authority answers every query with this one picture, so album 0 and
        // photo 0 are both this file.
        File picture = picture(new File(app().getCacheDir(), "DCIM/pic.jpg"), 1600, 1200);
        ProviderInfo media = new ProviderInfo();
        media.authority = "media";
        Gallery gallery = new Gallery(picture);
        gallery.attachInfo(app(), media);
        ShadowContentResolver.registerProviderInternal("media", gallery);
        ImageView avatar = (ImageView) drawer(home, R.id.im_avatar);

        avatar.performClick();
        choose(1);
        TnDirectoryActivity albums = open(TnDirectoryActivity.class, next(home));
        clickRow(albums.findViewById(R.id.gv_galery), 0);
        TnPhotoActivity photos = open(TnPhotoActivity.class, next(albums));
        clickRow(photos.findViewById(R.id.gv_galery), 0);
        // A new account has an empty avatar, so any non-empty value on the server is the upload
        // from the gallery.
        String chosen = uploadedAvatar("");
        BufferedImage uploaded = ImageIO.read(new URL(chosen));
        // The 1600×1200 picture reaches the server at 400×300: a quarter of each side, keeping the
        // 4:3 ratio.
        assertEquals(400, uploaded.getWidth());
        assertEquals(300, uploaded.getHeight());
        idleUntil(() -> shows(avatar, chosen));

        avatar.performClick();
        choose(2);
        Intent camera = next(home);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The test writes a 640×480 file at the path the camera intent named in EXTRA_OUTPUT, then
        // returns RESULT_OK with no data. The app must therefore read the file it chose itself.
        picture(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 640, 480);
        shadowOf(home).receiveResult(camera, Activity.RESULT_OK, null);
        // The test waits for an avatar different from the gallery one, so it cannot pass on the
        // earlier upload.
        String taken = uploadedAvatar(chosen);
        idleUntil(() -> shows(avatar, taken));

        avatar.performClick();
        choose(0);
        ViewPhotoActivity view = open(ViewPhotoActivity.class, next(home));
        idleUntil(() -> shows(view.findViewById(R.id.im_photo), taken));

        avatar.performClick();
        choose(3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // uploadedAvatar accepts an empty url, which is what removal leaves on the server.
        uploadedAvatar(taken);
        idleFor(100);
        // After removal the drawer shows the default avatar resource that Utils derives from the
        // user id, not a bitmap.
        assertEquals(Utils.genAvatarDefaultId(Common.userId), shadowOf(avatar.getDrawable()).getCreatedFromResId());

        // the account screen is recreated while its camera is open: the photo taken still becomes the avatar
        drawer(home, R.id.btn_account).performClick();
        // The same camera flow is started from the account screen's button instead of the drawer.
        ActivityController<InfoActivity> info = Robolectric.buildActivity(InfoActivity.class, next(home)).setup();
        click(info.get(), R.id.btn_new_chat);
        choose(2);
        camera = next(info.get());
        picture(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 640, 480);
        // The result goes to the recreated instance, not the one that started the camera, so the
        // output file path must survive recreation.
        shadowOf(info.recreate().get()).receiveResult(camera, Activity.RESULT_OK, null);
        // The avatar was removed above, so any new upload differs from the empty previous value.
        uploadedAvatar("");
    }

    @Test
    public void settingsChangeNameAndRadiusAndReloadThePublicChat() throws Exception {
        HomeActivity home = signIn("fb-280", "Dawn", 10.5, 106.7);
        drawer(home, R.id.btn_app_info).performClick();
        assertEquals(SettingActivity.class.getName(), next(home).getComponent().getClassName());
        drawer(home, R.id.btn_public_chat).performClick();
        ActivityController<PublicChatActivity> chat =
                Robolectric.buildActivity(PublicChatActivity.class, next(home)).setup();
        menu(chat.get()).performIdentifierAction(R.id.action_setting, 0);
        // The chat is paused while settings are open so that its resume below can react to the
        // radius change.
        chat.pause();
        SettingActivity settings = open(SettingActivity.class, next(chat.get()));
        // With no radius set yet, the screen shows 500 km.
        assertEquals("Version: 3.1", text(settings, R.id.tv_version));
        assertEquals("500 km", text(settings, R.id.tv_distance));
        EditText name = settings.findViewById(R.id.et_name);
        assertEquals("Dawn", name.getText().toString());
        // A blank name hides the done action, and a real name brings it back.
        name.setText(" ");
        assertFalse(menu(settings).findItem(R.id.action_done).isVisible());
        name.setText("Dawn B");
        ((SeekBar) settings.findViewById(R.id.sb_distance)).setProgress(1);
        // Seek progress p stands for p + 1 whole kilometres, so progress 1 shows "2 km" and is
        // stored as 2000 m.
        assertEquals("2 km", text(settings, R.id.tv_distance));
        assertTrue(menu(settings).findItem(R.id.action_done).isVisible());
        menu(settings).performIdentifierAction(R.id.action_done, 0);
        assertTrue(settings.isFinishing());
        assertEquals(2000, PrefUtils.getInt(Constant.pref_radius, 0));
        idleUntil(() -> "Dawn B".equals(text(drawer(home, R.id.tv_name))));

        chat.resume();
        // On resume after a radius change, the public chat finishes itself and starts a fresh
        // copy, which is then opened.
        assertTrue(chat.get().isFinishing());
        PublicChatActivity reloaded = open(PublicChatActivity.class, next(chat.get()));
        // the server keeps the 2000 m sent: a public message from 4 km away is not passed on, one from 500 m is
        publicMessage(new Peer("fb-281", "Far", 10.536, 106.7), "far");
        // Latitude differences of 0.036° and 0.0045° are about 4 km and 500 m, which puts one
        // sender outside the 2000 m radius and one inside it.
        publicMessage(new Peer("fb-282", "Near", 10.5045, 106.7), "near");
        ListView list = reloaded.findViewById(R.id.lv_message);
        // The test waits for the near message first, so the far one has had the same time to
        // arrive before its absence is checked.
        idleUntil(() -> messages(list).contains("near"));
        assertFalse(messages(list).contains("far"));
    }

    @Test
    public void radiusStepsAreWholeKilometresFromOne() throws Exception {
        signIn("fb-285", "Iris", 10.5, 106.7);
        // Setting 3000 m directly shows the reverse mapping: progress = km − 1 = 2.
        Common.radius = 3000;
        SettingActivity settings = open(SettingActivity.class, new Intent(app(), SettingActivity.class));
        SeekBar bar = settings.findViewById(R.id.sb_distance);
        assertEquals(2, bar.getProgress());
        assertEquals("3 km", text(settings, R.id.tv_distance));
        ((EditText) settings.findViewById(R.id.et_name)).setText("Iris A");
        menu(settings).performIdentifierAction(R.id.action_done, 0);
        assertFalse(Common.isRadiusChange);
        // Saving with the radius unchanged raises no flag and leaves the preference unwritten, so
        // it still reads the default 0.
        assertEquals(0, PrefUtils.getInt(Constant.pref_radius, 0));

        settings = open(SettingActivity.class, new Intent(app(), SettingActivity.class));
        ((SeekBar) settings.findViewById(R.id.sb_distance)).setProgress(0);
        assertEquals("1 km", text(settings, R.id.tv_distance));
        menu(settings).performIdentifierAction(R.id.action_done, 0);
        assertTrue(Common.isRadiusChange);
        assertEquals(1000, Common.radius);
        assertEquals(1000, PrefUtils.getInt(Constant.pref_radius, 0));
        // Common is static and kept between tests, so the flag is cleared here.
        Common.isRadiusChange = false;
    }

    @Test
    public void sessionsListTheUsersConnections() throws Exception {
        HomeActivity home = signIn("fb-290", "Gary", 1, 2);
        // A second connection with the same account id stands for another device of this user.
        new Peer("fb-290", "Tablet", 1, 2);
        drawer(home, R.id.btn_account).performClick();
        InfoActivity info = open(InfoActivity.class, next(home));
        click(info, R.id.btn_session_active);
        SessionsActivity sessions = open(SessionsActivity.class, next(info));
        idleUntil(() -> sessions.findViewById(R.id.v_list_session).getVisibility() == View.VISIBLE);
        ListView list = sessions.findViewById(R.id.lv_sessions);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Each row is built from the adapter to read its tv_info text.
            rows.add(text(list.getAdapter().getView(i, null, list).findViewById(R.id.tv_info)));
        }
        // This device appears in the screen's own tv_info; only the other sessions fill the list.
        // The text ends with a space after "Android".
        assertEquals("Gary - Android ", text(sessions, R.id.tv_info)); // this device
        assertEquals(List.of("Tablet - Android "), rows);
        // With one other session listed, the "no other session" notice stays hidden.
        assertEquals(View.GONE, sessions.findViewById(R.id.tv_no_session_other).getVisibility());
    }

    /**
     * The lookup is limited to the DrawerLayout's second child, the drawer panel.
     */
    private static View drawer(HomeActivity home, int id) {
        return ((ViewGroup) home.findViewById(R.id.drawer_layout)).getChildAt(1).findViewById(id);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return text(activity.findViewById(id));
    }

    /**
     * Robolectric removes the intent it returns here, so consecutive calls give consecutive
     * started activities, and each intent can be read only once.
     */
    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static Menu menu(Activity activity) {
        View bar = activity.findViewById(R.id.tb_appbar);
        // Screens with their own toolbar use tb_appbar; the others fall back to the support action
        // bar's view.
        return ((Toolbar) (bar != null ? bar : activity.findViewById(R.id.action_bar))).getMenu();
    }

    private static ListView dialogList() {
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    private static void choose(int item) {
        clickRow(dialogList(), item);
    }

    private static void clickRow(AdapterView<?> list, int row) {
        // The row view is built from the adapter, and the click passes the row as both position
        // and id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    /** The view shows the bitmap the image loader fetched from that url. */
    private static boolean shows(ImageView view, String url) {
        Drawable drawable = view.getDrawable();
        // A placeholder or resource drawable is not a BitmapDrawable, so it never counts as
        // showing the url.
        return drawable instanceof BitmapDrawable && MemoryCacheUtils.findCachedBitmapsForImageUri(url,
                Common.imageLoader.getMemoryCache()).contains(((BitmapDrawable) drawable).getBitmap());
    }

    private static File picture(File file, int width, int height) throws Exception {
        file.getParentFile().mkdirs();
        // The image content is all black; only its size matters to the tests.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    /**
     * Created on first use and reused for the rest of the test, so repeated profile reads share
     * one connection.
     */
    private Peer viewer;

    /** The user's profile as the server gives it to another user. */
    private JSONObject profile(long userId) throws Exception {
        if (viewer == null) viewer = new Peer("viewer-" + userId, "Viewer", 0, 0);
        // This asks for one user id and returns the first entry of the reply's list.
        return viewer.send(ServiceType.USER_INFO, new JSONObject().put("list", new JSONArray().put(userId))
                .put("purpose", 1).put("queueId", userId), ServiceType.USER_INFO).getJSONArray("list").getJSONObject(0);
    }

    /** Waits until the server holds an avatar other than the previous one, and returns it. */
    private String uploadedAvatar(String previous) throws Exception {
        idleUntil(() -> {
            try {
                // BooleanSupplier cannot throw checked exceptions, so failures are rethrown
                // unchecked.
                return !profile(Common.userId).getString("avatar").equals(previous);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        String url = profile(Common.userId).getString("avatar");
        // The avatar is either empty after removal or an upload whose name starts with the user id
        // and an underscore; the url is the failure message.
        assertTrue(url, url.isEmpty() || url.startsWith(Constant.base_url + "uploads/" + Common.userId + "_"));
        return url;
    }

    private static void publicMessage(Peer peer, String text) throws Exception {
        // nanoTime gives each message its own msgId. The send waits for MESSAGE_REPORT_SENT, so
        // the server has taken the message before the test goes on.
        peer.send(ServiceType.MESSAGE, new JSONObject().put("msgId", System.nanoTime()).put("text", text)
                .put("type", 2).put("to", 0).put("conType", 2), ServiceType.MESSAGE_REPORT_SENT);
    }

    private static List<String> messages(ListView list) {
        List<String> texts = new ArrayList<>();
        // The adapter is null until messages load, which gives an empty list.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            texts.add(((Message) list.getAdapter().getItem(i)).getText());
        }
        return texts;
    }

    /** The device's gallery (MediaStore) holding one picture. */
    private static class Gallery extends DeviceProvider {
        private final File picture;

        Gallery(File picture) {
            this.picture = picture;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Whatever the uri or selection, the cursor holds the one picture, with its values
            // placed in the projection's columns in order: name, path, then "1".
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{picture.getName(), picture.getPath(), "1"});
            return cursor;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle scanned = new Bundle(); // scan_file, as Android asks when a camera intent carries a file
            // The answer hands back the scanned file as a file uri under EXTRA_STREAM.
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return scanned;
        }
    }
}
