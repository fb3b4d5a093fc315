/*
 * Exercises posting and commenting end to end against the live server, plus unit checks of the
 * in-memory post and comment caches. Each screen is built from the intent the previous screen
 * started and recorded so that teardown can destroy it. Peers post, comment and read feeds in the
 * role of other users. Holding the server lock around a send lets a test inspect the pending row
 * or comment before the server's reply replaces it. Feed rows are read through HomeFeedTest's
 * helpers and comment rows through the comment screen's list, while a provider registered for
 * MediaStore serves one photo row.
 */
package com.bralerex;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.bralerex.activity.HomeActivity;
import com.bralerex.activity.PokemonListCommentActivity;
import com.bralerex.activity.PokemonNewPostActivity;
import com.bralerex.adapter.CommentAdapter;
import com.bralerex.adapter.PostAdapter;
import com.bralerex.common.Common;
import com.bralerex.go.chat.R;
import com.bralerex.manager.CommentManager;
import com.bralerex.manager.PostManager;
import com.bralerex.model.Comment;
import com.bralerex.model.Post;
import com.bralerex.network.ServiceType;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.selrador.gallery.TnDirectoryActivity;
import com.selrador.gallery.TnPhotoActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;


import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import static com.bralerex.HomeFeedTest.list;
import static com.bralerex.HomeFeedTest.menu;
import static com.bralerex.HomeFeedTest.pending;
import static com.bralerex.HomeFeedTest.post;
import static com.bralerex.HomeFeedTest.row;
import static com.bralerex.HomeFeedTest.rowWith;
import static com.bralerex.HomeFeedTest.rows;
import static com.bralerex.HomeFeedTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J08 new posts, J10 comments, and the post and comment caches they rest on. */
public class PostCommentTest extends AppTestBase {

    /**
     * Holds each screen built by show, in creation order, for closeScreens to walk.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    /** Screens are destroyed after each test, so that none left registered hears the next test's broadcasts. */
    @After
    public void closeScreens() {
        // Each controller passes through pause, stop and destroy in that order, the lifecycle a
        // finished screen goes through.
        for (ActivityController<?> screen : screens) screen.pause().stop().destroy();
    }

    <T extends Activity> T show(Class<T> type, Intent intent) {
        // setup drives the screen through create, start and resume, so it is ready for clicks when
        // returned.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails as soon as the previous screen started a different activity, before anything is
        // built from the intent.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return show(type, intent);
    }

    /** The device's gallery: one photo in MediaStore. */
    public static class Gallery extends DeviceProvider {
        static String path;
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query gets the same single row, whatever uri, selection or order it names. The
            // cursor's columns come from the caller's projection and are filled by position, so
            // the projection must have three columns.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"beach.jpg", path, "1700000000"});
            return cursor;
        }
    }

    static void tap(AdapterView<?> grid, int position) {
        // The adapter builds the cell view, which is passed with the position as both position and
        // id to the grid's item-click listener.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
    }

    @Test
    public void textAndPhotoPostsShowPendingThenRealAndOthersSeeThem() throws Exception {
        // A real JPEG is written under the cache directory so the gallery row points at a file the
        // app can open and upload.
        File photo = new File(app().getCacheDir(), "Camera/beach.jpg");
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Gallery.path = photo.getPath();
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new Gallery());
        // The peer's post exists before sign-in, so the feed's first load already holds one row.
        post(new Peer("peer-700", "Misty", 40, -100), "Misty was here", 40, -100);
        HomeActivity home = signIn("fb-700", "Ash", 40, -100);
        idleUntil(() -> rows(home).size() == 1);

        list(home).getAdapter().getView(0, null, list(home)).performClick(); // the feed's header
        PokemonNewPostActivity newPost = next(home, PokemonNewPostActivity.class);
        assertEquals(newPost.getString(R.string.new_post), newPost.getSupportActionBar().getTitle());
        ((EditText) newPost.findViewById(R.id.et_text)).setText("Hello world");
        synchronized (serverLock()) {
            menu(newPost).performIdentifierAction(R.id.action_post, 0);
            // A short idle lets the send run on the main looper while the lock still holds back
            // the server's reply.
            idleFor(10);
            // The new post is inserted on top, ahead of the existing one, and is still marked
            // pending.
            assertEquals(List.of("Hello world", "Misty was here"), rows(home));
            assertTrue(pending(row(home, 0)));
        }
        // After the lock is released, the row is found by its text and the wait ends once it is no
        // longer pending.
        idleUntil(() -> !pending(rowWith(home, "Hello world")));

        list(home).getAdapter().getView(0, null, list(home)).performClick();
        newPost = next(home, PokemonNewPostActivity.class);
        newPost.findViewById(R.id.btn_attach_photo).performClick();
        // Album grid, then photo grid: the first cell of each leads to the one photo the provider
        // serves, and picking it finishes the photo screen and shows the image on the new post
        // screen.
        TnDirectoryActivity albums = next(newPost, TnDirectoryActivity.class);
        tap(albums.findViewById(R.id.gv_galery), 0);
        TnPhotoActivity photos = next(albums, TnPhotoActivity.class);
        tap(photos.findViewById(R.id.gv_galery), 0);
        assertTrue(photos.isFinishing());
        assertEquals(View.VISIBLE, newPost.findViewById(R.id.v_photo).getVisibility());
        ((EditText) newPost.findViewById(R.id.et_text)).setText("Beach");
        synchronized (serverLock()) {
            menu(newPost).performIdentifierAction(R.id.action_post, 0);
            idleFor(10);
            // rows now reports an ad entry between the second and third posts, which the two-post
            // list did not have, and the photo post still goes on top.
            assertEquals(List.of("Beach", "Hello world", "ad", "Misty was here"), rows(home));
            assertTrue(pending(row(home, 0)));
            assertEquals(View.VISIBLE, row(home, 0).findViewById(R.id.v_photo).getVisibility());
        }
        idleUntil(() -> !pending(rowWith(home, "Beach")));

        // A third peer reads the feed from the start, with lastCreated 0, at the same spot to see
        // what the server stored.
        JSONArray feed = new Peer("peer-701", "Brock", 40, -100).send(ServiceType.POKEMON_LIST_POST,
                new JSONObject().put("lastCreated", 0).put("lat", 40).put("lng", -100), ServiceType.POKEMON_LIST_POST)
                .getJSONArray("list");
        // getPost indexes the wrapped adapter, which leaves out the header. The loop stops at 2
        // because screen index 2 is the ad row, which has no server post.
        PostAdapter adapter = (PostAdapter) ((HeaderViewListAdapter) list(home).getAdapter()).getWrappedAdapter();
        for (int i = 0; i < 2; i++) { // Brock sees both, with the id and time Ash's feed now shows
            JSONObject seen = feed.getJSONObject(i);
            assertEquals(rows(home).get(i), seen.getString("text"));
            assertEquals(seen.getLong("postId"), adapter.getPost(i).getPostId());
            assertEquals(seen.getLong("created"), adapter.getPost(i).getCreate());
        }
        JSONObject beach = feed.getJSONObject(0);
        // Type 1 marks the photo post and type 0 the text post; the photo also carries positive
        // dimensions and a URL.
        assertEquals(1, beach.getInt("type"));
        assertTrue(beach.getInt("width") > 0 && beach.getInt("height") > 0);
        assertTrue(beach.getString("url").startsWith("http://chat-host.example/uploads/"));
        // Fetching the URL shows the upload landed, but only a non-empty body is checked.
        try (InputStream in = new URL(beach.getString("url")).openStream()) {
            assertTrue(in.readAllBytes().length > 0);
        }
        assertEquals(0, feed.getJSONObject(1).getInt("type"));
    }

    static JSONObject comment(Peer peer, long postId, String text, long postUserId) throws Exception {
        // Sends a comment as the peer and blocks until the server's POKEMON_NEW_COMMENT reply;
        // postUserId names the post's owner.
        return peer.send(ServiceType.POKEMON_NEW_COMMENT, new JSONObject().put("postId", postId).put("parentId", postId)
                .put("text", text).put("lat", 0).put("lng", 0).put("tmpId", 1).put("postUserId", postUserId),
                ServiceType.POKEMON_NEW_COMMENT);
    }

    static View commentRow(Activity screen, int i) {
        ListView list = screen.findViewById(R.id.lv_message);
        // A fresh view is built for each call with no recycled view, so each read shows the
        // adapter's current item.
        return list.getAdapter().getView(i, null, list);
    }

    /** The comment screen's rows as the user reads them: the post, then the comments. */
    static List<String> comments(Activity screen) {
        List<String> rows = new ArrayList<>();
        ListView list = screen.findViewById(R.id.lv_message);
        // A list with no adapter yet yields an empty result instead of throwing, so idleUntil can
        // poll before the screen has loaded.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            rows.add(text(commentRow(screen, i), R.id.tv_text));
        }
        return rows;
    }

    @Test
    public void commentsOpenFromThePostLoadOlderOnesSendAndNotifyTheOwner() throws Exception {
        Peer misty = new Peer("peer-710", "Misty", -20, 150);
        long postId = post(misty, "Nice view", -20, 150);
        // 21 comments, one more than the first load shows, so the load-more control has something
        // to fetch.
        for (int i = 0; i < 21; i++) comment(misty, postId, "c" + i, misty.userId);
        HomeActivity home = signIn("fb-710", "Ash", -20, 150);
        idleUntil(() -> rows(home).size() == 1);
        row(home, 0).findViewById(R.id.v_content).performClick();
        PokemonListCommentActivity screen = next(home, PokemonListCommentActivity.class);
        idleUntil(() -> comments(screen).size() == 21); // the post and the newest 20 of 21 comments
        // Rows read as name, two tabs, then text; index 1 holds c1 because c0 is the comment left
        // out.
        assertEquals("Misty\t\tNice view", comments(screen).get(0));
        assertEquals("Misty\t\tc1", comments(screen).get(1));
        assertEquals("Misty\t\tc20", comments(screen).get(20));
        Comment stranger = new Comment(); // its author is not known yet; drawn in the row that showed Misty's
        stranger.setText("who?");
        Comment c1 = (Comment) ((ListView) screen.findViewById(R.id.lv_message)).getAdapter().getItem(1);
        // The view built for position 0 is passed back as the convertView for position 1.
        CommentAdapter two = new CommentAdapter(screen, List.of(c1, stranger));
        assertEquals("who?", text(two.getView(1, two.getView(0, null, null), null), R.id.tv_text));
        // The load-more control sits in the post row at index 0 and is visible while older
        // comments remain.
        assertEquals(View.VISIBLE, commentRow(screen, 0).findViewById(R.id.v_load_more_comment).getVisibility());
        commentRow(screen, 0).findViewById(R.id.btn_load_more_comment).performClick();
        // 22 rows once c0 has loaded, the post plus all 21 comments, and with none left the
        // control hides.
        idleUntil(() -> comments(screen).size() == 22);
        assertEquals("Misty\t\tc0", comments(screen).get(1));
        assertEquals(View.GONE, commentRow(screen, 0).findViewById(R.id.v_load_more_comment).getVisibility());

        ((EditText) screen.findViewById(R.id.et_chat)).setText("Great!");
        synchronized (serverLock()) {
            // Under the lock the sent comment appears last with its fade view visible; the fade
            // goes once the reply arrives.
            screen.findViewById(R.id.btn_send).performClick();
            idleFor(10);
            assertEquals("Ash\t\tGreat!", comments(screen).get(22));
            assertEquals(View.VISIBLE, commentRow(screen, 22).findViewById(R.id.v_fade).getVisibility());
        }
        idleUntil(() -> commentRow(screen, 22).findViewById(R.id.v_fade).getVisibility() == View.GONE);
        // The post owner's peer gets a NOTIFICATION packet of type 0 from this user, carrying the
        // post id and text; await skips any other packets queued for that peer meanwhile.
        JSONObject note = misty.await(ServiceType.NOTIFICATION);
        assertEquals(0, note.getInt("type"));
        assertEquals(Common.userId, note.getLong("from"));
        assertEquals(postId, note.getLong("postId"));
        assertEquals("Great!", note.getString("text"));

        menu(screen).performIdentifierAction(R.id.action_view_post_location, 0);
        idleFor(100);
        // The location dialog is found by its tag, and its map fragment by id inside the dialog's
        // child fragment manager.
        Fragment dialog = screen.getSupportFragmentManager().findFragmentByTag("fragment_manager");
        Marker[] marker = new Marker[1];
        ((SupportMapFragment) dialog.getChildFragmentManager().findFragmentById(R.id.v_map))
                .getMapAsync(map -> marker[0] = map.getMarkers().get(0));
        idleFor(10);
        assertEquals(-20, marker[0].getPosition().latitude, 1e-9);
        assertEquals(150, marker[0].getPosition().longitude, 1e-9);
        assertEquals("Nice view", marker[0].getTitle());
        assertEquals(List.of("Nice view"), rows(home)); // back in the feed, the post is still there
    }

    @Test
    public void commentNotificationOpensThePostsComments() throws Exception {
        signIn("fb-720", "Ash", 20, -150);
        // The post is made through a peer under the same username, so the signed-in user owns it
        // without going through the screens.
        long postId = post(new Peer("fb-720", "Ash", 20, -150), "My post", 20, -150); // Ash's other device
        comment(new Peer("peer-720", "Misty", 20, -150), postId, "Love it", Common.userId);
        NotificationManager manager = app().getSystemService(NotificationManager.class);
        // Notifications are keyed by the post id cast to int, so each post has its own slot.
        idleUntil(() -> shadowOf(manager).getNotification((int) postId) != null);
        Notification notification = shadowOf(manager).getNotification((int) postId);
        assertEquals("Misty commented on your post", shadowOf(notification).getContentTitle());
        assertEquals("Love it", shadowOf(notification).getContentText());
        PokemonListCommentActivity screen = show(PokemonListCommentActivity.class,
                shadowOf(notification.contentIntent).getSavedIntent());
        idleUntil(() -> comments(screen).size() == 2);
        assertEquals(List.of("Ash\t\tMy post", "Misty\t\tLove it"), comments(screen));
        // Opening the comments removes that post's notification.
        assertNull(shadowOf(manager).getNotification((int) postId));

        // another post's notification, tapped while this screen is open, turns it to that post
        long other = post(new Peer("fb-720", "Ash", 20, -150), "Other post", 20, -150);
        comment(new Peer("peer-721", "Brock", 20, -150), other, "Wow", Common.userId);
        idleUntil(() -> shadowOf(manager).getNotification((int) other) != null);
        // The screen built earlier receives the second notification's intent through newIntent,
        // framed by pause and resume.
        screens.get(0).pause().newIntent(shadowOf(shadowOf(manager).getNotification((int) other).contentIntent)
                .getSavedIntent()).resume();
        // The list must switch to the other post and its comment, not append them.
        idleUntil(() -> comments(screen).equals(List.of("Ash\t\tOther post", "Brock\t\tWow")));
        assertNull(shadowOf(manager).getNotification((int) other));
    }

    /**
     * Builds a cache entry: a real post id, or zero with a tmpId for a pending post, plus a
     * creation time and whether the feed shows it; every post here belongs to user 7.
     */
    static Post cached(long postId, long tmpId, long create, int inMain) {
        Post post = new Post();
        post.setPostId(postId);
        post.setTmpId(tmpId);
        post.setCreate(create);
        post.setDisplayInMain(inMain);
        post.setUserId(7);
        return post;
    }

    @Test
    public void postCacheKeepsProfilePostsOutOfTheFeedAndCommentsStayWithTheirPost() {
        PostManager posts = PostManager.getInstance();
        Post feed = cached(5, 0, 100, 1), profile = cached(6, 0, 200, 0), pending = cached(0, 11, 300, 1);
        posts.addPost(feed);
        posts.addPost(profile);
        posts.addTmpPost(pending);
        // The pending post stays in the tmp list, so the main list holds only the feed post, while
        // the profile post with displayInMain 0 stays out.
        assertEquals(List.of(feed), posts.getListInMain());
        // Profile order is newest first, created 200 before 100, whatever the order of adding.
        assertEquals(List.of(profile, feed), posts.getListInProfile(7));
        pending.setPostId(9);
        // Once given id 9, the pending post leaves the tmp list and enters the main list ahead of
        // the feed post, created 300 before 100.
        posts.transformPostFromTmp(pending);
        assertEquals(List.of(), posts.getListTmpPost());
        assertEquals(List.of(pending, feed), posts.getListInMain());
        posts.clearAllMain(); // pull to refresh
        assertEquals(List.of(), posts.getListInMain());
        // Clearing the main list also drops the feed posts from user 7's profile list, leaving
        // only the post with displayInMain 0.
        assertEquals(List.of(profile), posts.getListInProfile(7));

        Comment[] c = new Comment[3];
        for (int i = 0; i < 3; i++) {
            c[i] = new Comment();
            c[i].setCommentId(30 + i);
            // Comments 30 and 31 go to post 1 and 32 to post 2, created at 300, 299 and 298.
            c[i].setPostId(i == 2 ? 2 : 1);
            c[i].setCreate(300 - i);
            CommentManager.getInstance().addComment(c[i]);
        }
        // Within a post, comments come oldest first, 299 before 300.
        assertEquals(List.of(c[1], c[0]), CommentManager.getInstance().getListComment(1));
        assertEquals(List.of(c[2]), CommentManager.getInstance().getListComment(2));
    }
}
