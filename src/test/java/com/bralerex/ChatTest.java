/*
 * Drives the chat screens end to end under Robolectric. Peer objects send packets through the test
 * server, signIn brings up the home screen as a given user, and the assertions read list rows,
 * notifications, started intents and Common.db. Each ChatActivity is opened through chat() and
 * recorded, so that leaveChats can take all of them down after the test. The helpers wait on the
 * main looper with idleUntil, or with stepUntil when a passing state has to be seen. Pictures
 * serves a fixed media store and Street a fixed geocoder answer for the attach tests.
 */
package com.bralerex;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.GridView;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bralerex.activity.ChatActivity;
import com.bralerex.activity.FriendInfoActivity;
import com.bralerex.activity.ViewPhotoActivity;
import com.bralerex.activity.HomeActivity;
import com.bralerex.adapter.ConversationAdapter;
import com.bralerex.adapter.MessageAdapter;
import com.bralerex.common.Common;
import com.bralerex.common.Constant;
import com.bralerex.common.Notify;
import com.bralerex.common.UploadFileToServer;
import com.bralerex.common.Utils;
import com.bralerex.fragment.ChatFragment;
import com.bralerex.go.chat.R;
import com.bralerex.model.Conversation;
import com.bralerex.model.Message;
import com.bralerex.network.ServiceType;
import com.bralerex.view.sephiroth.imagezoom.ImageViewTouch;
import com.bralerex.view.sephiroth.widget.HListView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.selrador.file.TnFile;
import com.selrador.file.TnFileExplorerActivity;
import com.selrador.gallery.TnDirectoryActivity;
import com.selrador.gallery.TnPhotoActivity;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J16 conversation list, J17 private chat, J18 attach pickers, J19 message content: two users, stand-in server. */
public class ChatTest extends AppTestBase {

    /**
     * The controller of every chat opened in the current test, kept in opening order.
     */
    private final List<ActivityController<ChatActivity>> chats = new ArrayList<>();

    /** The chat opened by that intent; it is left at the end, else it would keep taking later tests' broadcasts. */
    ChatActivity chat(Intent intent) {
        // setup runs the activity up to resumed; the last controller added is the one just opened.
        chats.add(Robolectric.buildActivity(ChatActivity.class, intent).setup());
        return chats.get(chats.size() - 1).get();
    }

    @After
    public void leaveChats() {
        // Each chat is paused, stopped and destroyed in that order, which is the lifecycle order
        // Robolectric expects.
        for (ActivityController<ChatActivity> chat : chats) chat.pause().stop().destroy();
    }

    /** A message of that type from the peer, with the extra fields given as name, value pairs. */
    static JSONObject send(Peer from, long to, int type, String text, Object... more) throws Exception {
        // nanoTime gives each message its own msgId within a run. type and text always come first,
        // and the extras may add to them or replace them.
        JSONObject body = new JSONObject().put("msgId", System.nanoTime()).put("text", text).put("type", type)
                .put("to", to).put("conType", 0);
        // The extras must come in name, value pairs with a String name; an odd count runs off the
        // end of the array.
        for (int i = 0; i < more.length; i += 2) body.put((String) more[i], more[i + 1]);
        // The peer's send waits for the sent report, and callers read the server's created time
        // from it.
        return from.send(ServiceType.MESSAGE, body, ServiceType.MESSAGE_REPORT_SENT);
    }

    static JSONObject say(Peer from, long to, String text) throws Exception {
        return send(from, to, 2, text);
    }

    static NotificationManager notifications() {
        // The app's own notification manager, which the Robolectric shadow inspects for posted
        // notifications.
        return (NotificationManager) app().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
    }

    /** A message from the peer, then a tap on its notification, which opens the chat. */
    ChatActivity chatFrom(Peer peer, long me) throws Exception {
        say(peer, me, "hi");
        // opened once "hi" is stored: a message still arriving as the chat loads could be lost or shown twice
        idleUntil(() -> shadowOf(notifications()).size() == 1
                && Common.db.getListMessage(peer.userId, 0).stream().anyMatch(m -> "hi".equals(m.getText())));
        // The notification's pending intent keeps the intent it was built with, and that intent
        // opens the chat as a tap would.
        return chat(shadowOf(shadowOf(notifications()).getAllNotifications().get(0).contentIntent).getSavedIntent());
    }

    static void picture(File dir, String name) throws Exception {
        dir.mkdirs();
        // A blank 40 by 30 PNG; the width of 40 is checked later in the sent photo message.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", new File(dir, name));
    }

    /** The peer's delivery report for everything up to created. */
    static void delivered(Peer peer, long me, long created) throws Exception {
        peer.send(ServiceType.MESSAGE_REPORT_DELIVERY, new JSONObject().put("conId", me).put("conType", 0)
                .put("lastCreatedMsg", created).put("arrSender", new JSONArray().put(me)));
    }

    /** The map shown in the v_map of that fragment manager. */
    static GoogleMap map(android.support.v4.app.FragmentManager manager) {
        // The map fragment may be added after the screen opens, so the code waits for it before
        // asking for the map.
        idleUntil(() -> manager.findFragmentById(R.id.v_map) != null);
        // The one-slot array lets the callback pass the map out; the next wait covers getMapAsync
        // answering later.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) manager.findFragmentById(R.id.v_map)).getMapAsync(m -> map[0] = m);
        idleUntil(() -> map[0] != null);
        return map[0];
    }

    /** The device's picture store: the pictures in DCIM/Camera, newest first, before the date asked. */
    public static class Pictures extends DeviceProvider {
        static final File DIR = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");

        @Override
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(columns);
            // Rows come out p3, p2, p1, newest first. When a bound is given, only ids below it are
            // listed; e.g. args {"3"} gives p2 and p1.
            for (int i = 3; i > 0; i--) {
                if (args == null || i < Long.parseLong(args[0])) {
                    // Each row holds the name, the path in DIR and the id as text.
                    cursor.addRow(new Object[]{"p" + i + ".png", new File(DIR, "p" + i + ".png").getPath(), "" + i});
                }
            }
            return cursor;
        }

        /** The scan the framework asks for when a file goes to the camera: no media uri, so the file's stays. */
        @Override
        public Bundle call(String authority, String method, String arg, Bundle extras) {
            // An empty bundle carries no media uri, so the camera file keeps its own path.
            return new Bundle();
        }
    }

    @Implements(Geocoder.class)
    public static class Street {
        @Implementation
        protected static boolean isPresent() {
            // Reports a geocoder as available, so the app goes on to ask it for an address.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            // Every position resolves to the same three-line address. The app joins the lines with
            // commas, as the marker title check expects.
            Address address = new Address(Locale.US);
            address.setAddressLine(0, "1 Le Loi");
            address.setAddressLine(1, "Saigon");
            address.setAddressLine(2, "Vietnam");
            return Collections.singletonList(address);
        }
    }

    static String text(ListView list, int row, int id) {
        return ((TextView) view(list, row, id)).getText().toString();
    }

    static View view(ListView list, int row, int id) {
        // Passing null as the convert view builds the row afresh from the adapter's current item.
        return list.getAdapter().getView(row, null, list).findViewById(id);
    }

    static <T extends View> T find(android.app.Activity activity, int id) {
        idleUntil(() -> {
            // Each check first lets 20 ms of looper time pass, so views added by posted work can
            // appear.
            idleFor(20);
            return activity.findViewById(id) != null;
        });
        return activity.findViewById(id);
    }

    /** The status icon at the end of a sent row. */
    static int status(ListView list, int row) {
        CharSequence text = ((TextView) view(list, row, R.id.tv_text)).getText();
        // The sent status is drawn as the first ImageSpan in the message text. A row with no span
        // makes spans[0] throw.
        ImageSpan[] spans = ((Spanned) text).getSpans(0, text.length(), ImageSpan.class);
        // Compares drawables by the resource they were created from, e.g. R.drawable.ic_send.
        return shadowOf(spans[0].getDrawable()).getCreatedFromResId();
    }

    /** Runs the main looper one task at a time, to see a state that the next task may change. */
    static void stepUntil(BooleanSupplier condition) throws InterruptedException {
        // Runs at most 2000 rounds. When the looper is idle it sleeps 10 ms so that background
        // threads can post work. The final assert fails the test if the condition was never met.
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(10);
            else shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Waits for the chat's message n to be stored as sent, then returns what the peer got. */
    static JSONObject sent(ListView list, int n, Peer peer) throws Exception {
        // Row n is adapter item n - 1; it counts as sent once its stored status is 1.
        idleUntil(() -> count(list) >= n
                && Common.db.getMessage(((Message) list.getAdapter().getItem(n - 1)).getMsgId()).getStatus() == 1);
        return peer.await(ServiceType.MESSAGE);
    }

    /** The screen that from started, opened with the intent it built. */
    static <T extends android.app.Activity> T next(android.app.Activity from, Class<T> type) {
        // Takes, and so removes, the next started intent, checks which screen it names and opens
        // that screen with it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return open(type, intent);
    }

    static int indexOf(ListView files, String name) {
        for (int i = 0; i < files.getCount(); i++) {
            // Returns -1 when no entry has that name.
            if (((TnFile) files.getItemAtPosition(i)).getName().equals(name)) return i;
        }
        return -1;
    }

    static float scale(android.widget.ImageView image) {
        float[] values = new float[9];
        // MSCALE_X of the image matrix is the horizontal zoom now applied to the image.
        image.getImageMatrix().getValues(values);
        return values[android.graphics.Matrix.MSCALE_X];
    }

    static int count(ListView list) {
        // A list with no adapter yet counts as empty, so waits on the count do not throw.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    @Test
    public void chatTabListsConversationsNewestFirstAndOpensTheChat() throws Exception {
        Peer phone = new Peer("fb-160", "Ash", 10, 106);
        Peer misty = new Peer("fb-161", "Misty", 10, 106), brock = new Peer("fb-162", "Brock", 10, 106);
        // Both messages reach the server before sign-in. Ash's to Brock is sent later, so Brock's
        // conversation is the newer one.
        say(misty, phone.userId, "hi Ash");
        say(phone, brock.userId, "hi Brock");
        // Signs in as the same user the phone peer is, so the conversation list comes from the
        // server's history.
        HomeActivity home = signIn("fb-160", "Ash", 10, 106);
        click(home, R.id.btn_tab_chat);
        ListView list = find(home, R.id.lv_conversaion);
        idleUntil(() -> count(list) == 2);
        assertEquals("Brock", text(list, 0, R.id.tv_name));
        assertEquals("hi Brock", text(list, 0, R.id.tv_text));
        // My own last message shows a status icon and no unread badge. The peer's last message
        // shows the unread count of 1 and no icon.
        assertEquals(View.VISIBLE, view(list, 0, R.id.im_status).getVisibility());
        assertEquals(View.GONE, view(list, 0, R.id.tv_notify).getVisibility());
        assertEquals("Misty", text(list, 1, R.id.tv_name));
        assertEquals("1", text(list, 1, R.id.tv_notify));
        assertEquals(View.GONE, view(list, 1, R.id.im_status).getVisibility());

        say(misty, phone.userId, "still there?");
        // A new message from Misty moves her conversation to the top, with unread count 2.
        idleUntil(() -> text(list, 0, R.id.tv_name).equals("Misty"));
        assertEquals("still there?", text(list, 0, R.id.tv_text));
        assertEquals("2", text(list, 0, R.id.tv_notify));
        assertEquals("Brock", text(list, 1, R.id.tv_name));
        ConversationAdapter two = new ConversationAdapter(home, List.of((Conversation) list.getAdapter().getItem(0),
                new Conversation())); // the second with a user not known yet
        // The second row reuses the first row's view, and a user not known yet must leave the name
        // empty instead of keeping "Misty".
        assertEquals("", ((TextView) two.getView(1, two.getView(0, null, list), list).findViewById(R.id.tv_name)).getText());

        list.performItemClick(null, 0, 0);
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
        // Tapping a row opens the chat with the peer's id under "userId".
        assertEquals(misty.userId, open.getLongExtra("userId", 0));
    }

    @Test
    public void privateChatSyncsHistorySendsAndShowsDelivery() throws Exception {
        Peer phone = new Peer("fb-170", "Ash", 10, 106), misty = new Peer("fb-171", "Misty", 10, 106);
        // A message sent from another device before sign-in; it appears as the first history row
        // in the chat.
        say(phone, misty.userId, "from my phone");
        HomeActivity home = signIn("fb-170", "Ash", 10, 106);
        long hi = say(misty, phone.userId, "hi Ash").getLong("created");
        NotificationManager manager = notifications();
        idleUntil(() -> shadowOf(manager).size() == 1);
        // Misty's text (sent as type 2) is stored as type 3.
        assertEquals(3, Common.db.getListMessage(misty.userId, 0).get(0).getMsgType());
        android.app.Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Misty", notification.extras.getString(android.app.Notification.EXTRA_TITLE_BIG));
        ChatActivity chat = chat(shadowOf(notification.contentIntent).getSavedIntent());
        // While the chat is in front the flag is false, which later keeps new messages from
        // posting notifications.
        assertFalse(Common.isNotificationVisiable);
        ListView list = find(chat, R.id.lv_message);
        idleUntil(() -> count(list) == 2);
        // The history message from the other device is shown with the sent icon.
        assertTrue(text(list, 0, R.id.tv_text).startsWith("from my phone"));
        assertEquals(R.drawable.ic_send, status(list, 0));
        assertTrue(text(list, 1, R.id.tv_text).startsWith("hi Ash"));
        // Reuses the row that showed Misty's message; a message with no known sender must leave
        // the name empty.
        Message stranger = new Message(); // from a user not known yet, drawn in the row that showed Misty's
        stranger.setText("hey");
        stranger.setMsgType(3);
        MessageAdapter two = new MessageAdapter(chat, List.of((Message) list.getAdapter().getItem(1), stranger));
        assertEquals("", ((TextView) two.getView(1, two.getView(0, null, list), list).findViewById(R.id.tv_name)).getText());

        TextView input = chat.findViewById(R.id.et_chat);
        // Input made only of spaces hides the send button and disables it.
        input.setText("   ");
        assertEquals(View.GONE, chat.findViewById(R.id.btn_send).getVisibility());
        assertFalse(chat.findViewById(R.id.btn_send).isEnabled());
        input.setText("hello Misty");
        click(chat, R.id.btn_send);
        // stepUntil runs one task at a time so the row is seen with the sending icon before the
        // sent report replaces it.
        stepUntil(() -> count(list) == 3);
        assertEquals(R.drawable.ic_sending, status(list, 2));
        JSONObject got = sent(list, 3, misty);
        assertEquals("hello Misty", got.getString("text"));
        assertEquals(2, got.getInt("type"));
        // The server's conversation list for this user shows that opening the chat cleared the
        // unread count and set the seen mark to the time of "hi Ash".
        JSONObject seen = phone.send(ServiceType.CLOUD_CONVERSATION, new JSONObject().put("lastSync", 0),
                ServiceType.CLOUD_CONVERSATION).getJSONArray("list").getJSONObject(0);
        assertEquals(0, seen.getInt("unread"));
        assertEquals(hi, seen.getLong("lastCreatedMsgSeen"));

        // One delivery report up to the new message's time must turn both of my rows to the
        // delivered icon, the older one included.
        delivered(misty, phone.userId, got.getLong("created"));
        idleUntil(() -> status(list, 2) == R.drawable.ic_dilivery);
        assertEquals(R.drawable.ic_dilivery, status(list, 0));

        // With the chat open, a new message is added to the list and no notification is posted.
        manager.cancelAll();
        say(misty, phone.userId, "great");
        idleUntil(() -> count(list) == 4);
        assertTrue(text(list, 3, R.id.tv_text).startsWith("great"));
        assertEquals(0, shadowOf(manager).size());

        // the chat as a fragment stores both coordinates of a location west or south of 0
        ChatFragment fragment = ChatFragment.newInstance(misty.userId);
        home.getSupportFragmentManager().beginTransaction().add(R.id.v_contain_call, fragment).commitNow();
        // Waits until the fragment has loaded the same four messages before attaching.
        idleUntil(() -> count(fragment.getView().findViewById(R.id.lv_message)) == 4); // its messages are loaded
        fragment.onAttachLocation("Cape Town", -33.9, 18.4);
        idleUntil(() -> Common.db.getListMessage(misty.userId, 0).stream().anyMatch(m -> m.getMsgType() == 10));
        Message where = Common.db.getListMessage(misty.userId, 0).stream()
                .filter(m -> m.getMsgType() == 10).findAny().get();
        // Negative latitude and positive longitude are both stored unchanged on the type 10
        // message.
        assertEquals(-33.9, where.getLat(), 0);
        assertEquals(18.4, where.getLng(), 0);
        home.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow(); // leaves the chat
    }

    @Test
    @Config(shadows = Street.class)
    public void attachPanelHandsEachPickToTheChat() throws Exception {
        // Three pictures on disk, a provider that lists them under the media store authority, and
        // mounted storage are what the photo strip and gallery read.
        for (int i = 1; i <= 3; i++) picture(Pictures.DIR, "p" + i + ".png");
        Robolectric.buildContentProvider(Pictures.class).create(MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File notes = new File(Environment.getExternalStorageDirectory(), "Documents/notes.txt");
        notes.getParentFile().mkdirs();
        // A text file for the explorer to find under Documents, later uploaded and sent.
        Files.write(notes.toPath(), "notes".getBytes());
        Peer misty = new Peer("fb-181", "Misty", 10, 106);
        signIn("fb-180", "Ash", 10, 106);
        // The chat has one row already (the peer's "hi"), so the first attachment is row 2.
        ChatActivity chat = chatFrom(misty, Common.userId);
        ListView list = find(chat, R.id.lv_message);
        click(chat, R.id.btn_attach_more);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.v_attach).getVisibility());

        // photo strip: newest first; pick the second
        HListView strip = find(chat, R.id.lv_photo);
        idleUntil(() -> strip.getAdapter() != null && strip.getAdapter().getCount() == 3);
        // The strip lists p3, p2, p1, so position 1 is p2.
        strip.performItemClick(null, 1, 1);
        idleFor(1000);
        click(chat, R.id.btn_action);
        stepUntil(() -> count(list) == 2);
        assertEquals(R.drawable.ic_sending, status(list, 1));
        JSONObject got = sent(list, 2, misty);
        idleUntil(() -> status(list, 1) == R.drawable.ic_send);
        // Type 6 is the photo message. Its text is the file name, and its width is the picture's
        // 40.
        assertEquals(6, got.getInt("type"));
        assertEquals("p2.png", got.getString("text"));
        assertEquals(40, got.getInt("width"));

        // camera
        click(chat, R.id.btn_attach_camera);
        Intent camera = shadowOf(chat).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The app has already created an empty file for the camera in its temporary picture
        // folder; it is the only file of length zero.
        File shots = Utils.getAppSubDirectory(chat, Constant.folder_picture_tmp);
        // Writes a real picture under that same name, as a camera would, before reporting success.
        picture(shots, shots.listFiles(f -> f.length() == 0)[0].getName());
        shadowOf(chat).receiveResult(camera, android.app.Activity.RESULT_OK, null);
        got = sent(list, 3, misty);
        assertEquals(6, got.getInt("type"));
        // The photo is uploaded first, so its url points under the server's uploads path.
        assertTrue(got.getString("url").startsWith(Constant.base_url + "uploads/"));

        // gallery: folders, then the photos of one, two of them picked
        click(chat, R.id.btn_action);
        TnDirectoryActivity folders = next(chat, TnDirectoryActivity.class);
        GridView grid = folders.findViewById(R.id.gv_galery);
        // All three pictures sit in one folder, so the folder grid has a single cell.
        assertEquals(1, grid.getAdapter().getCount());
        grid.performItemClick(null, 0, 0);
        TnPhotoActivity photos = next(folders, TnPhotoActivity.class);
        GridView cells = photos.findViewById(R.id.gv_galery);
        assertEquals(3, cells.getAdapter().getCount());
        cells.performItemClick(null, 0, 0);
        cells.performItemClick(null, 2, 2);
        click(photos, R.id.btn_send_photo);
        assertTrue(photos.isFinishing());
        // The two photos may be sent in either order, so the names are compared as a sorted set.
        assertEquals("[p1.png, p3.png]", new java.util.TreeSet<>(java.util.Arrays.asList(
                sent(list, 4, misty).getString("text"), sent(list, 5, misty).getString("text"))).toString());

        // location: the map follows the fix, its address shows on the marker; a tap on the help sends it
        click(chat, R.id.btn_attach_location);
        TextView help = chat.findViewById(R.id.tv_location_help);
        // The help stays disabled until a position fix and its address have arrived.
        assertFalse(help.isEnabled());
        GoogleMap shown = map(chat.getSupportFragmentManager().findFragmentById(R.id.v_attach).getChildFragmentManager());
        setLocation(40.7128, -74.006); // west of Greenwich
        idleUntil(() -> shown.getMarkers().size() == 1 && shown.getMarkers().get(0).getTitle() != null);
        // The geocoded lines joined with commas become the marker title, and the same text is sent
        // as the message.
        assertEquals("1 Le Loi,Saigon,Vietnam", shown.getMarkers().get(0).getTitle());
        assertTrue(help.isEnabled());
        help.performClick();
        got = sent(list, 6, misty);
        assertEquals(10, got.getInt("type"));
        assertEquals("1 Le Loi,Saigon,Vietnam", got.getString("text"));
        // A west longitude must come through with its negative sign.
        assertEquals(40.7128, got.getDouble("lat"), 1e-9);
        assertEquals(-74.006, got.getDouble("lng"), 1e-9);

        // file explorer (its button is hidden in the panel): a folder, then a file in it
        click(chat, R.id.btn_attach_file);
        TnFileExplorerActivity explorer = next(chat, TnFileExplorerActivity.class);
        // The explorer's file list is the first child of its content view.
        ListView files = (ListView) ((ViewGroup) explorer.findViewById(android.R.id.content)).getChildAt(0);
        files.performItemClick(null, indexOf(files, "Documents"), 0);
        files.performItemClick(null, indexOf(files, "notes.txt"), 0);
        assertTrue(explorer.isFinishing());
        got = sent(list, 7, misty);
        assertEquals(12, got.getInt("type"));
        assertEquals("notes.txt", got.getString("text"));
        // Downloading the sent url must return the file's contents, which shows the upload
        // finished.
        assertEquals("notes", new String(new URL(got.getString("url")).openStream().readAllBytes()));

        // sticker page
        click(chat, R.id.btn_attach_sticker);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.v_sticker).getVisibility());
        // The sticker page's view is rebuilt before the grid is looked for.
        remakeView(chat.getSupportFragmentManager().findFragmentById(R.id.v_sticker));
        GridView stickers = find(chat, R.id.gv_sticker);
        assertEquals(14, stickers.getAdapter().getCount());
        stickers.getAdapter().getView(0, null, stickers).findViewById(R.id.v_content).performClick();
        got = sent(list, 8, misty);
        assertEquals(4, got.getInt("type"));
        // A sticker is type 4, and its url is built from the sticker base url with the folder and
        // file "01/01.png".
        assertEquals(Constant.url_sticker_base + "01/01.png", got.getString("url"));
        assertEquals(300, got.getInt("width"));

        delivered(misty, Common.userId, got.getLong("created"));
        // Row 8 (item 7) is the sticker. Once it is delivered, the six attachment rows before it
        // must show the delivered icon too.
        idleUntil(() -> ((Message) list.getAdapter().getItem(7)).getStatus() == 2);
        for (int row = 1; row < 7; row++) assertEquals(R.drawable.ic_dilivery, status(list, row));

        // an upload that the server answers with 404 is reported as failed (status 2)
        int[] upload = {0};
        // Status arrives through a local broadcast; the array lets the receiver pass it out to the
        // test.
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            public void onReceive(android.content.Context context, Intent intent) {
                upload[0] = intent.getIntExtra("status", 0);
            }
        }, new IntentFilter(Notify.UPLOAD_FILE.getValue()));
        String url = Constant.url_upload_file;
        // Points uploads at a path the server does not have, then puts the real url back in
        // finally so later tests are not affected.
        Constant.url_upload_file = Constant.base_url + "gone.php";
        try {
            new UploadFileToServer(1, notes.getPath(), UploadFileToServer.TYPE_UPLOAD_FILE).start(null);
            // An upload that fails is broadcast with status 2.
            idleUntil(() -> upload[0] == 2);
        } finally {
            Constant.url_upload_file = url;
        }
    }

    @Test
    public void messageContentOpensPhotoMapAndFile() throws Exception {
        Peer misty = new Peer("fb-191", "Misty", 10, 106);
        signIn("fb-190", "Ash", 10, 106);
        String photo = Constant.base_url + "stickers/01/02.png", file = Constant.base_url + "license.html";
        // A photo, a location and a file message arrive before the chat opens; chatFrom adds a
        // fifth row, "hi".
        send(misty, Common.userId, 6, "beach.png", "url", photo, "width", 300, "height", 300);
        send(misty, Common.userId, 10, "Ben Thanh", "lat", 10.772, "lng", 106.698);
        send(misty, Common.userId, 12, "license.html", "url", file);
        // a server that sends its file without a Content-Length
        HttpServer chunked = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        chunked.createContext("/", ex -> {
            // A length of 0 makes the JDK server use chunked transfer, so the response carries no
            // Content-Length.
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write("notes".getBytes());
            ex.close();
        });
        chunked.start();
        send(misty, Common.userId, 12, "notes.txt", "url", "http://127.0.0.1:" + chunked.getAddress().getPort() + "/notes.txt");
        ChatActivity chat = chatFrom(misty, Common.userId);
        ListView list = find(chat, R.id.lv_message);
        idleUntil(() -> count(list) == 5);

        view(list, 0, R.id.v_content).performClick();
        ViewPhotoActivity viewer = next(chat, ViewPhotoActivity.class);
        ImageViewTouch image = viewer.findViewById(R.id.im_photo);
        idleUntil(() -> image.getDrawable() != null && image.getWidth() > 0);
        // The zoom that fits the image to the view, before any tap.
        float fit = scale(image);
        for (int i = 0; i < 4; i++) {
            // Down and up events 100 ms apart, twice, make a double tap that must double the zoom.
            image.dispatchTouchEvent(MotionEvent.obtain(0, 100 * i, i % 2 == 0 ? MotionEvent.ACTION_DOWN
                    : MotionEvent.ACTION_UP, 100, 100, 0));
        }
        assertEquals(2 * fit, scale(image), 1e-3);

        view(list, 1, R.id.v_content).performClick();
        // The location opens as a dialog fragment found by its tag, with the map inside it.
        idleUntil(() -> chat.getSupportFragmentManager().findFragmentByTag("ViewLocationDialog") != null);
        GoogleMap shown = map(chat.getSupportFragmentManager().findFragmentByTag("ViewLocationDialog")
                .getChildFragmentManager());
        idleUntil(() -> shown.getMarkers().size() == 1);
        assertEquals("Ben Thanh", shown.getMarkers().get(0).getTitle());
        assertEquals(10.772, shown.getMarkers().get(0).getPosition().latitude, 1e-9);
        // Tapping the marker opens the sender's profile with Misty's id.
        shown.clickMarker(shown.getMarkers().get(0));
        assertEquals(misty.userId, next(chat, FriendInfoActivity.class).getIntent().getLongExtra("userId", 0));

        view(list, 2, R.id.v_content).performClick();
        idleUntil(() -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(app()).getNextStartedActivity();
        // The app starts a chooser, and the ACTION_VIEW intent it wraps points at the downloaded
        // file.
        Intent viewFile = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, viewFile.getAction());
        assertEquals("text/html", viewFile.getType());
        // The local copy must match what the server serves at that url.
        assertEquals(new String(new URL(file).openStream().readAllBytes()),
                new String(Files.readAllBytes(new File(viewFile.getData().getPath()).toPath())));

        view(list, 3, R.id.v_content).performClick();
        idleUntil(() -> shadowOf(app()).peekNextStartedActivity() != null);
        viewFile = shadowOf(app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // A response without a length must still be saved whole.
        assertEquals("notes", new String(Files.readAllBytes(new File(viewFile.getData().getPath()).toPath())));
        chunked.stop(0);
    }
}
