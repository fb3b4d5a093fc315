/*
 * Checks three flows under Robolectric, using AppTestBase's helpers to sign in, open and click
 * screens, and idle the main looper. In the first, a connectivity broadcast must set
 * Common.networkState to 0 or 1 and raise exactly one local APP_CONNECTION_STATE broadcast per
 * change. In the second, the drawer buttons on HomeActivity must start their screens; next pops
 * each started intent and opens the target screen with it. In the third, choosing a pokemon must
 * rename the user both locally and on the server, which a second client, Peer, confirms through
 * USER_INFO, and then the avatar opens in the photo viewer.
 */
package com.bralerex;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralerex.activity.GeneralSetting;
import com.bralerex.activity.HomeActivity;
import com.bralerex.activity.NotificationSoundActivity;
import com.bralerex.activity.PokemonSelectActivity;
import com.bralerex.activity.TermsCoditionsActivity;
import com.bralerex.activity.ViewPhotoActivity;
import com.bralerex.common.Common;
import com.bralerex.common.Constant;
import com.bralerex.common.Notify;
import com.bralerex.common.PrefUtils;
import com.bralerex.go.chat.R;
import com.bralerex.network.ConnectionManager;
import com.bralerex.network.PacketSenderThread;
import com.bralerex.network.ServiceType;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J35 network change, J37 static screens, J38 pokemon choice. */
public class ScreensTest extends AppTestBase {

    /** The screen the click started, opened as Android would. */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // Robolectric removes the intent from its queue of started activities, so each start can
        // be taken only once; with nothing queued this gives null and the next line throws
        // NullPointerException.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Comparing class names makes a click that started the wrong screen fail here, not later
        // in an unrelated assertion.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The screen is opened with the click's own intent, so it sees whatever extras the click
        // added.
        return open(type, intent);
    }

    /**
     * Assumes the id names a TextView in the screen's layout: a missing id gives null and a
     * NullPointerException, and another view type gives a ClassCastException.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void networkChangeIsRecordedAndAnnounced() {
        // A mutable holder, because the anonymous receiver can only capture effectively final
        // locals.
        AtomicInteger told = new AtomicInteger();
        // A LocalBroadcastManager receiver hears only broadcasts sent through that manager, so the
        // count shows the app's own announcements, not the system connectivity broadcast.
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                told.incrementAndGet();
            }
        }, new IntentFilter(Notify.APP_CONNECTION_STATE.getValue()));
        ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The arguments are the detailed state, the Wi-Fi type, subtype 0, available, and then the
        // coarse state.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        // The system connectivity action makes the app's receiver read the active network set
        // above.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // LocalBroadcastManager.sendBroadcast delivers later from the main looper, so the
        // announcement is only counted once the looper has run.
        idleFor(10);
        assertEquals(0, Common.networkState);
        // Exactly one announcement per change, so a second announcement for the same event would
        // fail here (1 after the first change, 2 after the second).
        assertEquals(1, told.get());
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idleFor(10);
        assertEquals(1, Common.networkState);
        assertEquals(2, told.get());
    }

    @Test
    public void drawerOpensTermsAndSettingsScreens() throws Exception {
        // Signs in with account id, name, latitude and longitude, and returns the home screen the
        // sign-in reached.
        HomeActivity home = signIn("fb-370", "Ash", 10.5, 106.7);
        click(home, R.id.btn_term_and_codition);
        TermsCoditionsActivity terms = next(home, TermsCoditionsActivity.class);
        assertEquals("Terms and conditions", terms.getSupportActionBar().getTitle().toString());
        // The shadow keeps the last URL given to loadUrl, which is the page this screen chose to
        // show.
        String url = shadowOf((WebView) terms.findViewById(R.id.wv_term_and_codition)).getLastLoadedUrl();
        assertEquals("http://chat-host.example/license.html", url);
        // Fetches the page over the network, so the host must be serving it; try-with-resources
        // closes the stream even when the assertion fails.
        try (InputStream page = new URL(url).openStream()) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("<title>Terms of use</title>"));
        }
        // The terms screen's intent was already taken by next above, so the next queued start
        // belongs to this click.
        click(home, R.id.btn_setting);
        GeneralSetting general = next(home, GeneralSetting.class);
        assertEquals("Chat background", text(general, R.id.btn_background));
        click(general, R.id.btn_text_size);
        // Null proves the text size button starts no screen of its own.
        assertNull(shadowOf(general).getNextStartedActivity());
        click(home, R.id.btn_sound_setting);
        NotificationSoundActivity sound = next(home, NotificationSoundActivity.class);
        assertEquals("Chat sounds", text(sound, R.id.btn_on_sound_chat));
        click(sound, R.id.btn_on_vibrate);
        assertNull(shadowOf(sound).getNextStartedActivity());
    }

    @Test
    public void pickingAPokemonRenamesTheUserAndItsPhotoCanBeViewed() throws Exception {
        signIn("fb-380", "Ash", 10.5, 106.7);
        // Saved before the rename so the same user can be looked up on the server afterwards.
        long me = Common.userId;
        PokemonSelectActivity select = open(PokemonSelectActivity.class,
                new Intent(app(), PokemonSelectActivity.class).putExtra("goHome", true));
        GridView grid = select.findViewById(R.id.gv_pokemon);
        assertEquals(4, grid.getAdapter().getCount());
        // Passing null as convertView makes the adapter build a new row for position 0, the first
        // pokemon.
        assertEquals("bulbasaur", ((TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.tv_name)).getText());
        // The server's echo of the avatar (still with the old name) must not overtake the handler, as on a real
        // network: the packets are held until the click is handled.
        ConnectionManager.loggedInSlaveServer = false;
        // View null, position 0, id 0: the first item, bulbasaur, so the item listener must not
        // depend on the clicked view.
        grid.performItemClick(null, 0, 0);
        // Lets the held packets go out again, now that the click has been handled.
        ConnectionManager.loggedInSlaveServer = true;
        HomeActivity home = next(select, HomeActivity.class);
        assertTrue(select.isFinishing());
        // The stored name is "Poker " followed by the chosen pokemon's name.
        assertEquals("Poker bulbasaur", PrefUtils.getString(Constant.pref_name, null));
        assertTrue(PrefUtils.getBoolean(Constant.pref_selected_pokemon, false));
        // Each poll flushes queued packets until the server's reply has set Common.name to the new
        // name.
        idleUntil(() -> {
            PacketSenderThread.getInstance().sendAllPacketInQueue();
            return "Poker bulbasaur".equals(Common.name);
        });
        Peer misty = new Peer("peer-380", "Misty", 10.5, 106.7);
        // Asks the server for the user info of the list [me]; the first entry of the returned list
        // is this user.
        JSONObject info = misty.send(ServiceType.USER_INFO, new JSONObject().put("list", new JSONArray().put(me))
                .put("purpose", 1).put("queueId", me), ServiceType.USER_INFO).getJSONArray("list").getJSONObject(0);
        assertEquals("Poker bulbasaur", info.getString("name"));
        // The avatar is the chosen pokemon's picture from the app's assets, given as an
        // android_asset URL.
        String avatar = "file:///android_asset/pokemons-white-bg/bulbasaur.png";
        assertEquals(avatar, info.getString("avatar"));

        // The drawer panel is the drawer layout's second child.
        ViewGroup drawer = (ViewGroup) ((ViewGroup) home.findViewById(R.id.drawer_layout)).getChildAt(1);
        // Tapping the avatar shows a dialog; choosing its first item starts the photo viewer.
        drawer.findViewById(R.id.im_avatar).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Intent view = shadowOf(home).getNextStartedActivity();
        // The viewer gets the avatar location through the "path" extra.
        assertEquals(avatar, view.getStringExtra("path"));
        ViewPhotoActivity photo = open(ViewPhotoActivity.class, view);
        ImageView image = photo.findViewById(R.id.im_photo);
        // The picture is loaded asynchronously, so the test waits until the view has a drawable.
        idleUntil(() -> image.getDrawable() != null);
        assertNotNull(image.getDrawable());
    }
}
