/*
 * Robolectric tests for the chat screen's public and team tabs and for the floating chat head, all
 * run against simulated peers on a test server. Each test signs in at fixed coordinates, opens the
 * chat screen through show, and reads each tab's page view through its view-pager fragment tag.
 * Messages, stickers and map locations sent from a tab are checked by awaiting them on peers;
 * incoming messages are checked as rows in the tab's list. Every screen opened this way is paused
 * after the test, and the location checks compare listener counts on the shared LocationManager.
 * The chat-head test builds the service directly and drives it through touch events on the views
 * its window manager holds.
 */
package com.bralerex;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bralerex.activity.HomeActivity;
import com.bralerex.activity.PublicChatActivity;
import com.bralerex.activity.SettingActivity;
import com.bralerex.common.Common;
import com.bralerex.go.chat.R;
import com.bralerex.model.Message;
import com.bralerex.network.ServiceType;
import com.bralerex.service.ChatHeadService;
import com.bralerex.service.Notification;
import com.google.android.gms.maps.GoogleMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J20 public and team chat, J21 chat head. */
public class PublicChatTest extends AppTestBase {

    /**
     * msgId comes from System.nanoTime, so consecutive calls in one test give distinct ids. With
     * to 0 the message shows on the public tab; with a team id such as 1 it shows on that team's
     * tab, as the first two tests check.
     */
    static JSONObject chatMsg(long to, String text) throws Exception {
        return new JSONObject().put("msgId", System.nanoTime()).put("text", text).put("type", 2).put("to", to)
                .put("conType", 2);
    }

    /**
     * Holds controllers in the order show built them, so index 0 is the first screen a test
     * opened; the radius test pauses and resumes that one.
     */
    private final List<ActivityController<PublicChatActivity>> screens = new ArrayList<>();

    /** Opens the chat screen; @After pauses it, as leaving it would, so its chat is not "on screen" in the next test. */
    private PublicChatActivity show(Intent intent) {
        // setup drives the activity through create, start and resume, so its pager fragments exist
        // by the time tab reads them.
        screens.add(Robolectric.buildActivity(PublicChatActivity.class, intent).setup());
        return screens.get(screens.size() - 1).get();
    }

    @After
    public void leaveScreens() {
        // Pauses every screen opened in the test, including ones that have already finished.
        screens.forEach(ActivityController::pause);
    }

    static View tab(PublicChatActivity activity, int index) {
        // Tag format is the one FragmentPagerAdapter gives its pages (android:switcher:<pager
        // id>:<position>): 0 is the public tab and 1 the team tab. A page that has not been
        // created yet makes this throw a NullPointerException.
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.v_pager + ":" + index)
                .getView();
    }

    static void pickSticker(View tab, int index) {
        // Idles before reading the grid so that work posted when the sticker panel opened has run.
        idleFor(500);
        GridView grid = tab.findViewById(R.id.gv_sticker);
        // Asks the adapter for a fresh cell at index rather than a laid-out child, then clicks its
        // content view to send that sticker; index 0 is the first sticker and 2 the third.
        grid.getAdapter().getView(index, null, grid).findViewById(R.id.v_content).performClick();
    }

    /** A geocoder that knows only the street of a place. */
    @Implements(Geocoder.class)
    public static class Lane extends ChatTest.Street {
        /**
         * Replaces Geocoder.getFromLocation for tests that list this shadow: every coordinate and
         * max give one US-locale address holding only that line, which the location messages then
         * carry as their text.
         */
        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            Address address = new Address(Locale.US);
            address.setAddressLine(0, "1 Le Loi");
            return Collections.singletonList(address);
        }
    }

    /** The tab's location button tapped twice: one map, and the first tap's tracker stopped. */
    static GoogleMap locate(PublicChatActivity chat, View tab, int panel) {
        // Distinct listeners are counted first, so the later check holds whatever trackers earlier
        // steps left registered.
        LocationManager gps = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        long trackers = shadowOf(gps).getLocationUpdateListeners().stream().distinct().count();
        // Attach-more reveals the location button; the first location tap opens the map and starts
        // a tracker.
        tab.findViewById(R.id.btn_attach_more).performClick();
        tab.findViewById(R.id.btn_attach_location).performClick();
        idleFor(500);
        // A second tap must add neither a second map fragment nor a lasting second tracker: the
        // net result checked below is one child fragment and one more distinct listener than
        // before.
        tab.findViewById(R.id.btn_attach_location).performClick();
        idleFor(100);
        // panel is the attach container of the tab in use (v_attach for public, v_attach_team for
        // team), and the map fragment lives in that container fragment's child manager.
        FragmentManager maps = chat.getSupportFragmentManager().findFragmentById(panel).getChildFragmentManager();
        assertEquals(1, maps.getFragments().size());
        assertEquals(trackers + 1, shadowOf(gps).getLocationUpdateListeners().stream().distinct().count());
        return ChatTest.map(maps);
    }

    static List<String> rows(View tab) {
        ListView list = tab.findViewById(R.id.lv_message);
        List<String> texts = new ArrayList<>();
        // The adapter is checked on every pass, so a list with no adapter yet gives an empty list
        // instead of throwing; idleUntil polls this repeatedly while the screen loads.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            texts.add(((Message) list.getAdapter().getItem(i)).getText());
        }
        return texts;
    }

    @Test
    @Config(shadows = Lane.class)
    public void publicChatReachesNearbyUsersAndTeamChatItsTeam() throws Exception {
        // Two peers share the user's coordinates and two are placed far away, so the far pair
        // should see nothing public from the user.
        Peer near = new Peer("p-near", "Misty", 10.5, 106.7);
        Peer mate = new Peer("p-mate", "Brock", 10.5, 106.7);
        mate.send(ServiceType.UPDATE_INFO, new JSONObject().put("teamId", 1), ServiceType.UPDATE_INFO);
        Peer far = new Peer("p-far", "Gary", 48.8, 2.3);
        far.send(ServiceType.UPDATE_INFO, new JSONObject().put("teamId", 2), ServiceType.UPDATE_INFO);
        Peer farMate = new Peer("p-far2", "Oak", 48.8, 2.3);
        // These messages are sent before sign-in. Only the near public one may appear on the
        // public tab, which shows both the distance filter and that team messages stay off that
        // tab.
        near.send(ServiceType.MESSAGE, chatMsg(0, "hi near"), ServiceType.MESSAGE_REPORT_SENT);
        far.send(ServiceType.MESSAGE, chatMsg(0, "hi far"), ServiceType.MESSAGE_REPORT_SENT);
        mate.send(ServiceType.MESSAGE, chatMsg(1, "team one"), ServiceType.MESSAGE_REPORT_SENT);

        HomeActivity home = signIn("fb-200", "Ash", 10.5, 106.7);
        click(home, R.id.btn_public_chat);
        PublicChatActivity chat = show(shadowOf(home).getNextStartedActivity());
        idleUntil(() -> rows(tab(chat, 0)).contains("hi near"));
        // An exact list, not contains, so any extra row from the far peer or the team would fail.
        assertEquals(List.of("hi near"), rows(tab(chat, 0)));
        ((TextView) tab(chat, 0).findViewById(R.id.et_chat)).setText("hello all");
        tab(chat, 0).findViewById(R.id.btn_send).performClick();
        JSONObject got = near.await(ServiceType.MESSAGE);
        assertEquals("hello all", got.getString("text"));
        // The copy a peer receives has from set to 0. The teammate gets it too because it stands
        // at the same spot, not because it shares a team.
        assertEquals(0, got.getLong("from"));
        assertEquals("hello all", mate.await(ServiceType.MESSAGE).getString("text"));
        tab(chat, 0).findViewById(R.id.btn_attach_sticker).performClick();
        pickSticker(tab(chat, 0), 0);
        got = near.await(ServiceType.MESSAGE);
        // Type 4 marks a sticker; the url points at the first sticker's file for index 0.
        assertEquals(4, got.getInt("type"));
        assertEquals("http://chat-host.example/stickers/01/01.png", got.getString("url"));
        assertEquals(4, mate.await(ServiceType.MESSAGE).getInt("type"));
        GoogleMap shown = locate(chat, tab(chat, 0), R.id.v_attach);
        // A fix at the user's own spot gives the map its single marker; once the marker has a
        // title, the help text can be tapped to send the place.
        setLocation(10.5, 106.7);
        idleUntil(() -> shown.getMarkers().size() == 1 && shown.getMarkers().get(0).getTitle() != null);
        tab(chat, 0).findViewById(R.id.tv_location_help).performClick();
        // The text is the street line from the Lane shadow, and the teammate's copy has type 10,
        // the location type.
        assertEquals("1 Le Loi", near.await(ServiceType.MESSAGE).getString("text"));
        assertEquals(10, mate.await(ServiceType.MESSAGE).getInt("type"));

        // tab 1: the team picker, then the team chat
        chat.tabLayout.getTabAt(1).select();
        tab(chat, 1).findViewById(R.id.btn_team).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        idleFor(100);
        // Picking the first team restarts the screen: the old activity finishes and the intent it
        // started opens a fresh one whose team tab is named after the chosen team.
        Intent restart = shadowOf(chat).getNextStartedActivity();
        assertTrue(chat.isFinishing());
        PublicChatActivity team = show(restart);
        assertEquals("Instinct", team.tabLayout.getTabAt(1).getText());
        // Once the team tab exists, the team message sent before sign-in is loaded into it.
        idleUntil(() -> rows(tab(team, 1)).contains("team one"));
        team.tabLayout.getTabAt(1).select();
        tab(team, 1).findViewById(R.id.btn_attach_sticker).performClick();
        remakeView(team.getSupportFragmentManager().findFragmentById(R.id.v_sticker_team));
        // Index 2 is the third sticker; its team copy carries to 1, the team id, rather than 0.
        pickSticker(tab(team, 1), 2);
        got = mate.await(ServiceType.MESSAGE);
        assertEquals(4, got.getInt("type"));
        assertEquals(1, got.getLong("to"));
        assertEquals("http://chat-host.example/stickers/01/03.png", got.getString("url"));
        GoogleMap teamMap = locate(team, tab(team, 1), R.id.v_attach_team);
        setLocation(-33.87, 151.21); // south of the equator
        idleFor(100);
        idleUntil(() -> teamMap.getMarkers().size() == 1 && teamMap.getMarkers().get(0).getTitle() != null);
        View sendLocation = tab(team, 1).findViewById(R.id.tv_location_help);
        // A negative latitude must still enable sending, and the zero-tolerance assert checks that
        // the value is passed on unchanged.
        assertTrue(sendLocation.isEnabled());
        sendLocation.performClick();
        got = mate.await(ServiceType.MESSAGE);
        assertEquals(10, got.getInt("type"));
        assertEquals(-33.87, got.getDouble("lat"), 0);
        assertEquals("1 Le Loi", got.getString("text"));

        // The two far peers exchange a public message of their own, and the far peer's next
        // MESSAGE is checked to be that one.
        farMate.send(ServiceType.MESSAGE, chatMsg(0, "marker"), ServiceType.MESSAGE_REPORT_SENT);
        assertEquals("marker", far.await(ServiceType.MESSAGE).getString("text"));
    }

    @Test
    public void teamNotificationOpensTheTeamTab() throws Exception {
        // A first session under the same account id stores team 1 on the server, so sign-in loads
        // it into Common.teamId.
        new Peer("fb-220", "Ash", 10.5, 106.7).send(ServiceType.UPDATE_INFO, new JSONObject().put("teamId", 1),
                ServiceType.UPDATE_INFO);
        Peer mate = new Peer("p-mate2", "Brock", 10.5, 106.7);
        mate.send(ServiceType.UPDATE_INFO, new JSONObject().put("teamId", 1), ServiceType.UPDATE_INFO);
        signIn("fb-220", "Ash", 10.5, 106.7);
        assertEquals(1, Common.teamId);
        // With no chat screen open, a team message raises the public-chat notification, titled
        // with the team's name.
        mate.send(ServiceType.MESSAGE, chatMsg(1, "gym at noon"), ServiceType.MESSAGE_REPORT_SENT);
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        idleUntil(() -> shadowOf(nm).getNotification(Notification.notificationPublicChatIdDef) != null);
        android.app.Notification n = shadowOf(nm).getNotification(Notification.notificationPublicChatIdDef);
        assertEquals("Instinct", n.extras.getString(android.app.Notification.EXTRA_TITLE_BIG));
        // The notification's saved intent opens the chat with the team tab already selected.
        PublicChatActivity chat = show(shadowOf(n.contentIntent).getSavedIntent());
        assertEquals(1, chat.tabLayout.getSelectedTabPosition());
        assertEquals("Instinct", chat.tabLayout.getTabAt(1).getText());
        idleUntil(() -> rows(tab(chat, 1)).contains("gym at noon"));
    }

    @Test
    public void publicMessagesStayInMemoryAndARadiusChangeReloadsTheScreen() throws Exception {
        // The mid peer is 0.9 degrees of latitude north, about 0.9 × 111 ≈ 100 km: inside the
        // default radius but outside the 50 km set later.
        Peer near = new Peer("p-near3", "Misty", 35.0, 139.0);
        Peer mid = new Peer("p-mid3", "Gary", 35.9, 139.0);
        near.send(ServiceType.MESSAGE, chatMsg(0, "near"), ServiceType.MESSAGE_REPORT_SENT);
        HomeActivity home = signIn("fb-230", "Ash", 35.0, 139.0);
        click(home, R.id.btn_public_chat);
        PublicChatActivity chat = show(shadowOf(home).getNextStartedActivity());
        idleUntil(() -> rows(tab(chat, 0)).contains("near"));
        ((TextView) tab(chat, 0).findViewById(R.id.et_chat)).setText("mine");
        tab(chat, 0).findViewById(R.id.btn_send).performClick();
        idleUntil(() -> rows(tab(chat, 0)).contains("mine"));
        Message mine = message(tab(chat, 0), "mine");
        // Even after the message reaches status 2, it has no database row: public messages are
        // kept only in the screen's memory.
        idleUntil(() -> mine.getStatus() == 2);
        assertNull(Common.db.getMessage(mine.getMsgId()));
        near.send(ServiceType.MESSAGE, chatMsg(0, "near2"), ServiceType.MESSAGE_REPORT_SENT);
        idleUntil(() -> rows(tab(chat, 0)).contains("near2"));
        mid.send(ServiceType.MESSAGE, chatMsg(0, "mid"), ServiceType.MESSAGE_REPORT_SENT);
        idleUntil(() -> rows(tab(chat, 0)).contains("mid"));
        // Rows keep arrival order across both peers and the user's own message.
        assertEquals(List.of("near", "mine", "near2", "mid"), rows(tab(chat, 0)));
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // No public-chat notification is raised while the chat screen is resumed.
        assertNull(shadowOf(nm).getNotification(Notification.notificationPublicChatIdDef));

        // menu -> settings: 50 km instead of 500
        shadowOf(chat).clickMenuItem(R.id.action_setting);
        SettingActivity setting = open(SettingActivity.class, shadowOf(chat).getNextStartedActivity());
        ((SeekBar) setting.findViewById(R.id.sb_distance)).setProgress(49);
        shadowOf(setting).clickMenuItem(R.id.action_done);
        // Pausing and resuming the first screen, as returning from settings would, makes it pick
        // up the new radius, finish and start itself again.
        screens.get(0).pause().resume();
        assertTrue(chat.isFinishing());
        PublicChatActivity again = show(shadowOf(chat).getNextStartedActivity());
        // The reloaded screen drops the 100 km message and keeps the near one, so the rows are
        // rebuilt under the new radius rather than cleared.
        idleUntil(() -> !rows(tab(again, 0)).contains("mid"));
        assertTrue(rows(tab(again, 0)).contains("near2"));
    }

    static Message message(View tab, String text) {
        ListView list = tab.findViewById(R.id.lv_message);
        // The row is found by the first index rows gives for the text, so the text must already be
        // in the list.
        return (Message) list.getAdapter().getItem(rows(tab).indexOf(text));
    }

    static void touch(View v, int action, float x, float y) {
        // Builds one event with down and event time 0 and no meta state, and sends it through
        // dispatchTouchEvent, which reaches the view's touch handling as a real touch would.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    static View window(WindowManager wm, int id) {
        // Returns the root of the first window holding a view with id, or null when no window
        // does; the test uses null to show that the service removed its views.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (v.findViewById(id) != null) return v;
        }
        return null;
    }

    @Test
    public void chatHeadOpensTheChatAsADialogAndIsDroppedOnTheRemoveTarget() throws Exception {
        HomeActivity home = signIn("fb-240", "Ash", 10.5, 106.7);
        click(home, R.id.btn_public_chat);
        PublicChatActivity chat = show(shadowOf(home).getNextStartedActivity());
        // The close button is hidden on the full screen and shown only when the chat runs as a
        // dialog.
        assertEquals(View.GONE, chat.findViewById(R.id.btn_close_chat_view).getVisibility());
        shadowOf(chat).clickMenuItem(R.id.action_open_chat_head);
        PublicChatActivity dialog = show(shadowOf(chat).getNextStartedActivity());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.btn_close_chat_view).getVisibility());
        // Clears services started earlier so that the next one read is the one started by closing
        // the dialog.
        shadowOf(app()).clearStartedServices();
        click(dialog, R.id.btn_close_chat_view);
        assertTrue(dialog.isFinishing());
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(ChatHeadService.class.getName(), started.getComponent().getClassName());

        // drag onto the remove target (this also warms up the touch path before the timed tap)
        ServiceController<ChatHeadService> head = Robolectric.buildService(ChatHeadService.class, started).create();
        // The head view and the remove target are separate windows found in this manager.
        WindowManager wm = (WindowManager) head.get().getSystemService(Context.WINDOW_SERVICE);
        View v = window(wm, R.id.im_chathead);
        View remove = window(wm, R.id.im_chathead_remove);
        touch(v, MotionEvent.ACTION_DOWN, 10, 110);
        Thread.sleep(300); // the head tells a tap from a drag by System.currentTimeMillis (200 ms)
        // The head is moved by half the screen width and 80% of its height from where it was
        // pressed, which puts it on the remove target.
        touch(v, MotionEvent.ACTION_MOVE, 10 + Common.screenSize.x / 2, 110 + Common.screenSize.y * 0.8f);
        touch(v, MotionEvent.ACTION_MOVE, 10 + Common.screenSize.x / 2, 110 + Common.screenSize.y * 0.8f);
        assertEquals(View.VISIBLE, remove.getVisibility());
        touch(v, MotionEvent.ACTION_UP, 10 + Common.screenSize.x / 2, 110 + Common.screenSize.y * 0.8f);
        // Releasing over the target stops the service, removes both windows and starts no
        // activity.
        assertTrue(shadowOf(head.get()).isStoppedBySelf());
        assertNull(window(wm, R.id.im_chathead));
        assertNull(window(wm, R.id.im_chathead_remove));
        assertNull(shadowOf(app()).getNextStartedActivity());
        head.destroy();
        // destroy clears the shared static flag that marks the head as open.
        assertFalse(Common.isChatHeadOpen);

        // a tap opens the public chat as a dialog
        head = Robolectric.buildService(ChatHeadService.class, started).create();
        // The rebuilt service adds its head window again, so the view is looked up afresh.
        v = window(wm, R.id.im_chathead);
        // Down then up with no pause between falls under the tap threshold, so it counts as a tap,
        // not a drag.
        touch(v, MotionEvent.ACTION_DOWN, 10, 110);
        touch(v, MotionEvent.ACTION_UP, 10, 110);
        assertTrue(shadowOf(head.get()).isStoppedBySelf());
        assertNull(window(wm, R.id.im_chathead));
        Intent tapped = shadowOf(app()).getNextStartedActivity();
        assertEquals(PublicChatActivity.class.getName(), tapped.getComponent().getClassName());
        // The chat opened by a tap runs as a dialog, with its close button shown.
        assertEquals(View.VISIBLE, show(tapped).findViewById(R.id.btn_close_chat_view).getVisibility());
        head.destroy();
    }
}
