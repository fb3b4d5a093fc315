package com.bralerex;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.bralerex.activity.HomeActivity;
import com.bralerex.activity.StartActivity;
import com.bralerex.common.Common;
import com.bralerex.common.Utils;
import com.bralerex.database.DBHandler;
import com.bralerex.network.ConnectionManager;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import chatserver.ChatServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the stand-in server of stubs/server, one fresh server per test class.
 * Robolectric keeps the app's static state between tests, so each test ends by logging out and closing the link.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static ChatServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ChatServer.start(5959, 80, Files.createTempDirectory("chat").toFile());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void resetApp() throws Exception {
        Field db = DBHandler.class.getDeclaredField("dbHandler");
        db.setAccessible(true);
        if (db.get(null) != null) ((DBHandler) db.get(null)).close();
        db.set(null, null);
        Common.db = DBHandler.getInstance(Common.context);
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_CONTACTS);
    }

    @After
    public void closeLink() throws Exception {
        Utils.logout();
        idleUntil(() -> {
            server.dropConnections();
            // until its thread has ended, so its late onDisconnected cannot log out the next test
            return ConnectionManager.slaveClient == null || !ConnectionManager.slaveClient.isAlive();
        });
        ConnectionManager.slaveClient = null;
        // Image loads still running for a test's screens would hold the image loader's threads.
        Common.imageLoader.stop();
        // Screens a test leaves open keep their receivers (and unsent broadcasts) in the static LocalBroadcastManager;
        // a fresh one keeps them from hearing the next test (a stale StartActivity would log in again).
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
    }

    /** The stand-in server's service lock: while the test holds it, what the app sends waits unanswered. */
    protected static Object serverLock() throws Exception {
        Field services = ChatServer.class.getDeclaredField("services");
        services.setAccessible(true);
        return services.get(server);
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds, as the app's other threads post to it. */
    protected static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 40000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static void idleFor(long millis) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A location fix from Android's LocationManager, as the device would give it. */
    protected static void setLocation(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) app().getSystemService(Application.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).simulateLocation(location);
    }

    /** The first run (J02): sign in with the stand-in Facebook account, get a fix, and open the home screen. */
    protected static HomeActivity signIn(String fbId, String name, double lat, double lng) {
        System.setProperty("facebook.account.id", fbId);
        System.setProperty("facebook.account.name", name);
        setLocation(lat, lng);
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        start.findViewById(com.bralerex.go.chat.R.id.btn_next).performClick();
        idleUntil(() -> Common.userId > 0);
        assertTrue(start.findViewById(com.bralerex.go.chat.R.id.im_load_location_1).isShown()); // the location step
        // the worker sets userId before it broadcasts LOGIN, so keep the clock going until Home starts
        idleUntil(() -> {
            idleFor(100);
            return shadowOf(start).peekNextStartedActivity() != null;
        });
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(HomeActivity.class, next).setup().get();
    }

    protected static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The fragment's view made again on the same instance, as a return from the back stack does. */
    protected static void remakeView(android.support.v4.app.Fragment fragment) {
        android.support.v4.app.FragmentManager manager = fragment.getFragmentManager();
        manager.beginTransaction().detach(fragment).commitNow();
        manager.beginTransaction().attach(fragment).commitNow();
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
    }

    /** A content provider of the device (gallery, contacts) that a test fills; it only answers queries. */
    public abstract static class DeviceProvider extends ContentProvider {
        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
