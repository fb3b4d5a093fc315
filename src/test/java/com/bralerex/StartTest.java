/*
 * Drives StartActivity under Robolectric through the launcher, the first sign-in, location that is
 * off or not yet fixed, and a returning user. The LoginButton and GraphRequest classes here read
 * the account from the system properties facebook.account.id and facebook.account.name, so the
 * tests set those properties before clicking next. answer replays how Android answers a permission
 * dialog: it pauses the screen, grants the permission if wanted, calls onRequestPermissionsResult
 * and resumes. The tests check the results through PrefUtils, the static fields of Common, the
 * views shown, and a second client, Peer, that queries the server.
 */
package com.bralerex;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.view.View;

import com.bralerex.activity.HomeActivity;
import com.bralerex.activity.StartActivity;
import com.bralerex.common.Common;
import com.bralerex.common.Constant;
import com.bralerex.common.PrefUtils;
import com.bralerex.go.chat.R;
import com.bralerex.network.ConnectionManager;
import com.bralerex.network.ServiceType;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/** J02 and J03: the launcher, first sign-in and a returning user. */
public class StartTest extends AppTestBase {

    @Test
    public void launcherStartsThroughApplicationAndShowsSignIn() {
        // The package manager resolves the manifest's launcher entry, the same intent a home
        // screen would send.
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        assertEquals(StartActivity.class.getName(), launch.getComponent().getClassName());
        // setup runs create, start and resume; Robolectric has already created the application, so
        // Common.context must be that application.
        StartActivity start = Robolectric.buildActivity(StartActivity.class, launch).setup().get();
        assertSame(app(), Common.context);
        assertEquals(500000, Common.radius);
        // With no stored user, the sign-in view is shown and the location view stays hidden.
        assertEquals(View.VISIBLE, start.findViewById(R.id.v_login).getVisibility());
        assertEquals(View.GONE, start.findViewById(R.id.v_location).getVisibility());
    }

    @Test
    public void firstRunCreatesTheUserAndOpensHome() throws Exception {
        signIn("fb-100", "Ash", 10.5, 106.7);
        // 0 is the fallback, so an id that was never saved only passes if Common.userId is also 0.
        long userId = PrefUtils.getLong(Constant.pref_user_id, 0);
        assertEquals(Common.userId, userId);
        assertEquals("Ash", PrefUtils.getString(Constant.pref_name, null));
        assertEquals("10.5", PrefUtils.getString(Constant.pref_lat, null));
        // A second client asks the server for the new user, which proves the account was created
        // there with its name.
        Peer peer = new Peer("peer-100", "Misty", 10.5, 106.7);
        JSONObject info = peer.send(ServiceType.USER_INFO, new JSONObject().put("list", new JSONArray().put(userId))
                .put("purpose", 1).put("queueId", userId), ServiceType.USER_INFO);
        assertEquals("Ash", info.getJSONArray("list").getJSONObject(0).getString("name"));
    }

    @Test
    public void locationOffShowsTheGpsPrompt() {
        // LoginButton signs in the id, and GraphRequest gives the name only for a matching id.
        System.setProperty("facebook.account.id", "fb-101");
        System.setProperty("facebook.account.name", "Brock");
        LocationManager manager = (LocationManager) app().getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Both providers off means location is off on the device.
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        start.findViewById(R.id.btn_next).performClick();
        // Leaves time for the sign-in callbacks that are posted to the main looper.
        idleFor(500);
        assertEquals(View.VISIBLE, start.findViewById(R.id.v_location).getVisibility());
        assertEquals(View.VISIBLE, start.findViewById(R.id.btn_on_gps).getVisibility());
        start.findViewById(R.id.btn_on_gps).performClick();
        // The GPS button opens the system location settings through their action intent.
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(start).getNextStartedActivity().getAction());
    }

    @Test
    public void firstRunAskedForLocationOrLeftBeforeAFixStillLogsIn() {
        System.setProperty("facebook.account.id", "fb-103");
        System.setProperty("facebook.account.name", "Dawn");
        // Denied at first, so pressing next has to request the permission.
        shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) app().getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true); // on, but no fix yet
        ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).setup();
        start.get().findViewById(R.id.btn_next).performClick();
        idleFor(100);
        // Grants the permission through the same path a user's answer would take.
        answer(start, PackageManager.PERMISSION_GRANTED);
        assertEquals(1, shadowOf(manager).getLocationUpdateListeners().size()); // one tracker
        start.pause().stop().restart().resume(); // the user leaves before the fix and comes back
        // The first fix arrives only after the user came back, so login has to follow this late
        // fix.
        setLocation(3, 4);
        // Waits until login has given the user an id.
        idleUntil(() -> Common.userId > 0);
    }

    /** The user answers the screen's permission dialog, which paused it. */
    static void answer(ActivityController<? extends Activity> screen, int result) {
        // The last request recorded by requestPermissions; null if none was made, and then the
        // lines below throw.
        ShadowActivity.PermissionsRequest asked = shadowOf(screen.get()).getLastRequestedPermission();
        // Takes the dialog out of the queue so a later check of started screens doesn't find it
        // first.
        shadowOf(screen.get()).getNextStartedActivity(); // the dialog
        // Android pauses the screen under the dialog and delivers the result before onResume, so
        // this order matches a real answer.
        screen.pause();
        // Granted in the system too, so later permission checks agree with the answer.
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(app()).grantPermissions(asked.requestedPermissions);
        // One result per request, which matches a single requested permission.
        screen.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{result});
        screen.resume();
    }

    @Test
    public void returningUserGoesStraightToLocationThenHome() throws Exception {
        // The stored user takes the id a Peer obtained for account fb-102.
        Peer earlier = new Peer("fb-102", "Gary", 1, 2);
        // Both the preferences and the Common fields hold the earlier login, as after a previous
        // run.
        PrefUtils.putLong(Constant.pref_user_id, earlier.userId);
        PrefUtils.putString(Constant.pref_username, "fb-102");
        PrefUtils.putString(Constant.pref_name, "Gary");
        PrefUtils.putBoolean(Constant.pref_login, true);
        Common.userId = earlier.userId;
        Common.username = "fb-102";
        Common.isLogin = true;
        // A last known location exists before the screen starts.
        setLocation(1, 2);
        // Denied so that setup has to ask.
        shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<StartActivity> screen = Robolectric.buildActivity(StartActivity.class).setup();
        StartActivity start = screen.get();
        ShadowActivity.PermissionsRequest asked = shadowOf(start).getLastRequestedPermission();
        answer(screen, PackageManager.PERMISSION_DENIED);
        assertSame(asked, shadowOf(start).getLastRequestedPermission()); // not asked again on return
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION); // in the system settings
        // A pause and resume makes the screen check the permission again, now granted.
        screen.pause().resume();
        // A returning user never sees the sign-in view.
        assertEquals(View.GONE, start.findViewById(R.id.v_login).getVisibility());
        setLocation(1.01, 2.01); // a fresh fix after the last known one
        // Waits for the login that follows the fresh fix.
        idleUntil(() -> ConnectionManager.loggedInSlaveServer);
        assertEquals(earlier.userId, Common.userId);
        // Leaves time for the home screen to be started.
        idleFor(2500);
        assertEquals(HomeActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(start).getNextStartedActivity()); // one home screen
    }
}
