/*
 * Reads the home feed the way it is drawn and checks navigation, feed paging and refresh, voting,
 * and gym creation. The helpers unwrap the list's HeaderViewListAdapter to reach PostAdapter,
 * render each row, and collect its text, with "ad" standing for a row whose banner is visible.
 * Posts and votes come from Peer accounts through the test server, and each assertion waits with
 * idleUntil because the app sees their effect only after a server round trip. Pull to refresh is
 * triggered by calling SwipeRefreshLayout's private listener taken by reflection, and started
 * activities are read from Robolectric's record of intents.
 */
package com.bralerex;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bralerex.activity.*;
import com.bralerex.adapter.PostAdapter;
import com.bralerex.common.Common;
import com.bralerex.common.Notify;
import com.bralerex.fragment.*;
import com.bralerex.go.chat.R;
import com.bralerex.manager.ContactManager;
import com.bralerex.model.Post;
import com.bralerex.network.ServiceType;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J05 home shell, J06 feed, J07 votes, J09 create a gym. Each test's users stand apart from the others'. */
public class HomeFeedTest extends AppTestBase {

    /**
     * Sends a new post as this peer and returns the postId from the server's reply. tmpId is
     * always 1 here, since each call waits for its own reply before the next.
     */
    static long post(Peer peer, String text, double lat, double lng) throws Exception {
        return peer.send(ServiceType.POKEMON_NEW_POST, new JSONObject().put("text", text).put("lat", lat).put("lng", lng)
                .put("tmpId", 1).put("type", 0), ServiceType.POKEMON_NEW_POST).getLong("postId");
    }

    static Menu menu(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu();
    }

    static ListView list(Activity home) {
        return home.findViewById(R.id.lv_post);
    }

    /** A feed row as the list draws it (index 0 is the first post, below the list's header). */
    static View row(Activity home, int i) {
        // The list has a header, so getAdapter() returns the wrapper, and the wrapped
        // PostAdapter's positions start at the first post.
        PostAdapter adapter = (PostAdapter) ((HeaderViewListAdapter) list(home).getAdapter()).getWrappedAdapter();
        return adapter.getView(i, null, list(home));
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The feed as the user reads it: each row's text, "ad" for the ad row. */
    static List<String> rows(Activity home) {
        List<String> rows = new ArrayList<>();
        // The wrapper's count includes the single header, so subtracting one covers only the
        // posts. A null adapter gives an empty list.
        for (int i = 0; list(home).getAdapter() != null && i < list(home).getAdapter().getCount() - 1; i++) {
            View row = row(home, i);
            rows.add(row.findViewById(R.id.ad_banner).getVisibility() == View.VISIBLE ? "ad" : text(row, R.id.tv_text));
        }
        return rows;
    }

    /** The feed row that shows this text, or null. */
    static View rowWith(Activity home, String text) {
        // indexOf takes the first row with that text, so duplicate texts resolve to the topmost
        // one.
        int i = rows(home).indexOf(text);
        return i < 0 ? null : row(home, i);
    }

    static boolean pending(View row) {
        return row.findViewById(R.id.v_fade).getVisibility() == View.VISIBLE;
    }

    static void scrollToEnd(Activity home) {
        // Selecting the last position scrolls to the end, which is how the tests ask the feed for
        // its next page; the idle lets the list react.
        list(home).setSelection(list(home).getCount() - 1);
        idleFor(200);
    }

    /** Pull to refresh ends in the listener the feed set on sr_post; Robolectric runs no spinner animation. */
    static void pullToRefresh(Activity home) throws Exception {
        // The listener is private in SwipeRefreshLayout, so reflection is the way to reach it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(home.findViewById(R.id.sr_post))).onRefresh();
    }

    /** Taps a tab or drawer entry; the screen it shows must be that fragment, in that container. */
    static void opens(HomeActivity home, int button, int container, Class<?> screen) {
        click(home, button);
        idleFor(100);
        assertTrue(home.findViewById(container).isShown());
        Class<?> shown = null;
        // Picks the fragment whose view is a direct child of the container. The last match wins,
        // and with none the class stays null and the assertion fails.
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f.getView() != null && f.getView().getParent() == home.findViewById(container)) shown = f.getClass();
        }
        assertEquals(screen, shown);
    }

    /** The map's actions show on the Map tab alone. */
    static void mapMenuShows(Activity home, boolean shown) {
        // All four map actions must share the same visibility.
        for (int id : new int[]{R.id.action_display_all, R.id.action_display_user, R.id.action_display_gym,
                R.id.action_create_gym}) {
            assertEquals(shown, menu(home).findItem(id).isVisible());
        }
    }

    @Test
    public void homeTabsDrawerAndMenuOpenTheirScreens() {
        HomeActivity home = signIn("fb-500", "Ash", 50, 0);
        mapMenuShows(home, false);
        opens(home, R.id.btn_tab_map, R.id.v_map, MapFragment.class);
        mapMenuShows(home, true);
        opens(home, R.id.btn_tab_poke, R.id.v_poke, ProfileFragment.class);
        mapMenuShows(home, false);
        opens(home, R.id.btn_tab_chat, R.id.v_chat, ListChatFragment.class);
        // android.R.id.home on the toolbar opens the drawer, which the loop below draws until it
        // is fully open.
        shadowOf(home).clickMenuItem(android.R.id.home);
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 20; i++) { // the drawer slides as frames are drawn
            idleFor(30);
            home.getWindow().getDecorView().draw(canvas);
        }
        assertTrue(((DrawerLayout) home.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START));
        opens(home, R.id.btn_chat_history, R.id.v_contain_chat, ListChatFragment.class);
        opens(home, R.id.btn_call_history, R.id.v_contain_call, CallFragment.class);
        opens(home, R.id.btn_contact, R.id.v_contain_contact, ContactFragment.class);
        opens(home, R.id.btn_group, R.id.v_contain_group, GroupFragment.class);
        // The group screen hides the tab bar, and btn_life shows it again.
        assertEquals(View.GONE, home.findViewById(R.id.v_tab).getVisibility());
        click(home, R.id.btn_life);
        assertEquals(View.VISIBLE, home.findViewById(R.id.v_tab).getVisibility());
        opens(home, R.id.tab_contact, R.id.v_contact, ContactFragment.class);
        opens(home, R.id.btn_tab_life, R.id.v_life, LifeFragment.class);
        // Each pair is a drawer control and the activity it must start. getNextStartedActivity
        // consumes one intent per call, so each check sees only its own click.
        Object[][] links = {{R.id.btn_setting, GeneralSetting.class}, {R.id.btn_account, InfoActivity.class},
                {R.id.btn_sound_setting, NotificationSoundActivity.class}, {R.id.btn_term_and_codition,
                TermsCoditionsActivity.class}, {R.id.btn_app_info, SettingActivity.class},
                {R.id.btn_public_chat, PublicChatActivity.class}, {R.id.tv_name, UpdateInfoActivity.class}};
        for (Object[] link : links) {
            click(home, (Integer) link[0]);
            assertEquals(((Class<?>) link[1]).getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void feedListsNearbyPostsNewestFirstPagesAndRefreshes() throws Exception {
        // The post at -30,-30 is out of range and must never appear; the 21 posts p0 to p20 sit
        // where Ash signs in.
        Peer misty = new Peer("peer-600", "Misty", 30, 30);
        post(misty, "elsewhere", -30, -30);
        for (int i = 0; i < 21; i++) post(misty, "p" + i, 30, 30);
        HomeActivity home = signIn("fb-600", "Ash", 30, 30);
        // The first page is 20 posts plus one ad at index 2, which makes 21 rows running from p20
        // down to p1 and leaves p0 for the next page.
        idleUntil(() -> rows(home).size() == 21);
        List<String> rows = rows(home);
        assertEquals(List.of("p20", "p19", "ad", "p18"), rows.subList(0, 4));
        assertEquals("p1", rows.get(20));
        assertEquals("Misty", text(row(home, 0), R.id.tv_name));
        // The empty Post is drawn into the view made for the real post, so tv_name must be reset
        // to "" rather than keep "Misty".
        PostAdapter two = new PostAdapter(home, List.of((Post) list(home).getAdapter().getItem(1), new Post()));
        assertEquals("", text(two.getView(1, two.getView(0, null, null), null), R.id.tv_name)); // author not known yet
        scrollToEnd(home);
        // The next page adds only p0, giving 22 rows.
        idleUntil(() -> rows(home).size() == 22);
        assertEquals("p0", rows(home).get(21));
        int[] pages = {0}; // feed pages delivered from here on
        LocalBroadcastManager.getInstance(home).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                pages[0]++;
            }
        }, new IntentFilter(Notify.GET_LIST_POST.getValue()));
        scrollToEnd(home);
        idleUntil(() -> pages[0] == 1); // an empty page
        scrollToEnd(home); // sends nothing: had it, its page would come before the refreshed one
        list(home).setSelection(0); // the pull starts at the top
        pullToRefresh(home);
        // Refresh reloads from the first page, so the feed is back to 21 rows ending at p1.
        idleUntil(() -> pages[0] == 2);
        assertEquals(21, rows(home).size());
        assertEquals("p1", rows(home).get(20));
        scrollToEnd(home); // a refreshed feed pages again
        idleUntil(() -> rows(home).size() == 22);
        assertEquals("p0", rows(home).get(21));
    }

    /** The first row's score and which arrow is lit, e.g. "-1 down". */
    static String vote(Activity home) {
        View row = row(home, 0);
        // getCreatedFromResId gives the drawable each arrow was set from; the _s variants mark the
        // lit arrow.
        int up = shadowOf(((ImageView) row.findViewById(R.id.btn_up_score)).getDrawable()).getCreatedFromResId();
        int down = shadowOf(((ImageView) row.findViewById(R.id.btn_down_score)).getDrawable()).getCreatedFromResId();
        return text(row, R.id.tv_score) + (up == R.drawable.post_up_score_s ? " up" : "")
                + (down == R.drawable.post_down_score_s ? " down" : "");
    }

    @Test
    public void votesToggleScoreAndArrowsAndAddUpWithOtherUsers() throws Exception {
        Peer misty = new Peer("peer-610", "Misty", 0, 60);
        long postId = post(misty, "vote me", 0, 60);
        HomeActivity home = signIn("fb-610", "Ash", 0, 60);
        idleUntil(() -> rows(home).size() == 1);
        assertEquals("0", vote(home));
        // up, up again (clears), down, down again (clears), down, up (from down), down (from up)
        int[] taps = {R.id.btn_up_score, R.id.btn_up_score, R.id.btn_down_score, R.id.btn_down_score,
                R.id.btn_down_score, R.id.btn_up_score, R.id.btn_down_score};
        // The expected display after each tap, in order. Every tap gets its own wait because the
        // score comes back from the server.
        String[] shown = {"1 up", "0", "-1 down", "0", "-1 down", "1 up", "-1 down"};
        for (int i = 0; i < taps.length; i++) {
            row(home, 0).findViewById(taps[i]).performClick();
            String expected = shown[i];
            idleUntil(() -> vote(home).equals(expected));
        }
        Peer brock = new Peer("peer-611", "Brock", 0, 60);
        JSONObject reply = brock.send(ServiceType.POKEMON_SET_SCORE, new JSONObject().put("postId", postId).put("set", 1)
                .put("type", 0), ServiceType.POKEMON_SET_SCORE);
        // Ash's last vote was down (-1) and Brock's is up (+1), so the server reports 0.
        assertEquals(0, reply.getInt("score"));
        pullToRefresh(home);
        // After refresh the total is 0, but Ash's own arrow stays down.
        idleUntil(() -> vote(home).equals("0 down"));
    }

    @Test
    public void createGymNeedsScore20ThenSendsAGymPost() throws Exception {
        HomeActivity home = signIn("fb-620", "Ash", -60, 0);
        click(home, R.id.btn_tab_map);
        mapMenuShows(home, true);
        menu(home).performIdentifierAction(R.id.action_create_gym, 0);
        // Without enough score, the action only shows the warning toast.
        assertEquals(home.getString(R.string.create_gym_warning), ShadowToast.getTextOfLatestToast());
        // Score 20: five users vote up four posts Ash wrote on another device.
        Peer ashPhone = new Peer("fb-620", "Ash", -60, 0);
        long[] posts = new long[4];
        for (int i = 0; i < 4; i++) posts[i] = post(ashPhone, "a" + i, -60, 0);
        for (int v = 0; v < 5; v++) {
            Peer voter = new Peer("peer-62" + v, "Voter", -60, 0);
            for (long postId : posts) {
                voter.send(ServiceType.POKEMON_SET_SCORE, new JSONObject().put("postId", postId).put("set", 1)
                        .put("type", 0), ServiceType.POKEMON_SET_SCORE);
            }
        }
        server.dropConnections(); // the app logs in again and learns its score
        // 5 voters times 4 posts at +1 each gives 20, read from the contact stored for Ash's own
        // userId.
        idleUntil(() -> ContactManager.getInstance().getContact(Common.userId).getScore() == 20);
        menu(home).performIdentifierAction(R.id.action_create_gym, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleFor(100);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(PokemonNewPostActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric only records the intent, so the test opens the activity itself from it.
        PokemonNewPostActivity newPost = open(PokemonNewPostActivity.class, intent);
        // The create_gym title shows that the intent put the post screen into gym mode.
        assertEquals(newPost.getString(R.string.create_gym), newPost.getSupportActionBar().getTitle());
        ((EditText) newPost.findViewById(R.id.et_text)).setText("Gym here");
        assertTrue(menu(newPost).findItem(R.id.action_post).isVisible());
        menu(newPost).performIdentifierAction(R.id.action_post, 0);
        assertTrue(newPost.isFinishing());
        Peer misty = new Peer("peer-629", "Misty", -60, 0);
        // Waits until the new row has left the pending state shown by v_fade.
        idleUntil(() -> rowWith(home, "Gym here") != null && !pending(rowWith(home, "Gym here")));
        pullToRefresh(home);
        // After refresh the gym post is newest, and the ad still takes index 2.
        idleUntil(() -> rows(home).equals(List.of("Gym here", "a3", "ad", "a2", "a1", "a0")));
        // the gym row drawn into the recycled ad row shows the post, not the banner
        PostAdapter adapter = (PostAdapter) ((HeaderViewListAdapter) list(home).getAdapter()).getWrappedAdapter();
        // Row 2's view is the ad row, passed in as convertView for position 0.
        View recycled = adapter.getView(0, row(home, 2), list(home));
        assertEquals("Gym here", text(recycled, R.id.tv_text));
        assertEquals(View.GONE, recycled.findViewById(R.id.ad_banner).getVisibility());
        assertEquals(View.VISIBLE, recycled.findViewById(R.id.v_content).getVisibility());
        // Misty asks for the list with type 3. The one result must be Ash's post, now stored with
        // type 2, while feed posts were sent with type 0.
        JSONArray gyms = misty.send(ServiceType.POKEMON_LIST_POST, new JSONObject().put("lat", -60).put("lng", 0)
                .put("type", 3), ServiceType.POKEMON_LIST_POST).getJSONArray("list");
        assertEquals(1, gyms.length());
        assertEquals("Gym here", gyms.getJSONObject(0).getString("text"));
        assertEquals(2, gyms.getJSONObject(0).getInt("type"));
        assertEquals(Common.userId, gyms.getJSONObject(0).getLong("userId"));
    }
}
