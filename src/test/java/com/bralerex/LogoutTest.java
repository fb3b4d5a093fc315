/*
 * Drives one user from a signed-in home screen through logout and back into a fresh anonymous
 * session, checking each handoff on the way. The account screen's logout button opens a
 * confirmation dialog. Confirming shows a progress dialog while the server answers, then starts
 * the load-location screen with the clear-top flag. By then the static session in Common and the
 * stored preferences are reset. The load-location screen is built twice, once with permission
 * granted and once denied and later granted from settings. The second instance signs in under the
 * device's generated id and opens the home screen, and a separate peer then asks the server for
 * that new user's profile.
 */
package com.bralerex;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.support.v7.app.AlertDialog;

import com.bralerex.activity.HomeActivity;
import com.bralerex.activity.InfoActivity;
import com.bralerex.activity.PokemonLoadLocationActivity;
import com.bralerex.common.Common;
import com.bralerex.common.Constant;
import com.bralerex.common.PrefUtils;
import com.bralerex.common.Utils;
import com.bralerex.go.chat.R;
import com.bralerex.network.ServiceType;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J30 logout from the account screen, and J04: the anonymous sign-in that follows it. */
public class LogoutTest extends AppTestBase {

    @Test
    public void logoutUnregistersPushClearsUserAndLoadLocationSignsInAnew() throws Exception {
        HomeActivity home = signIn("fb-30", "Ash", 10.5, 106.7);
        long oldId = Common.userId;
        // The push-registration flag and id are set by hand so that the logout's reset of them can
        // be seen afterwards.
        PrefUtils.putBoolean(Constant.pref_gcm_register, true);
        PrefUtils.putString(Constant.pref_gcm_register_id, "token-30");

        click(home, R.id.btn_account);
        InfoActivity info = open(InfoActivity.class, shadowOf(home).getNextStartedActivity());
        click(info, R.id.btn_logout);
        // The newest dialog after the logout click is taken as the confirmation, and its positive
        // button starts the logout.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        ProgressDialog waiting;
        synchronized (serverLock()) { // the LOGOUT reply waits while the dialog is read
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper(); // runs the button's listener
            waiting = (ProgressDialog) ShadowDialog.getLatestDialog();
            assertEquals(info.getString(R.string.waiting_for_logout), shadowOf(waiting).getMessage().toString());
            assertTrue(waiting.isShowing());
        }
        // Once the lock is released the reply gets through, so the test polls until the account
        // screen has started its next screen rather than waiting a fixed time.
        idleUntil(() -> shadowOf(info).peekNextStartedActivity() != null);
        Intent next = shadowOf(info).getNextStartedActivity();
        assertEquals(PokemonLoadLocationActivity.class.getName(), next.getComponent().getClassName());
        // The clear-top flag is tested by bit mask, so other flags set alongside it do not affect
        // the check.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertFalse(waiting.isShowing());
        // A zero user id and a false login flag show that the static session was reset, not only
        // the screens.
        assertEquals(0, Common.userId);
        assertFalse(Common.isLogin);
        assertNull(PrefUtils.getString(Constant.pref_name, null));
        assertFalse(PrefUtils.getBoolean(Constant.pref_gcm_register, true));

        // Permission is denied before the first instance is built, so its setup has to request it;
        // StartTest.answer then supplies the granted result.
        shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // Counting before the screen starts separates listeners registered elsewhere from the one
        // the load screen adds, so the check below needs no fixed total.
        int others = shadowOf(manager).getLocationUpdateListeners().size(); // the home screen's
        ActivityController<PokemonLoadLocationActivity> granted = Robolectric.buildActivity(PokemonLoadLocationActivity.class, next).setup();
        StartTest.answer(granted, PackageManager.PERMISSION_GRANTED);
        // Exactly one more listener after the grant; a second registration by the same screen
        // would make this others + 2.
        assertEquals(others + 1, shadowOf(manager).getLocationUpdateListeners().size()); // one tracker
        // The granted instance is torn down before a second instance is built from the same intent
        // to follow the denied path.
        granted.pause().stop().destroy();
        shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<PokemonLoadLocationActivity> screen = Robolectric.buildActivity(PokemonLoadLocationActivity.class, next).setup();
        PokemonLoadLocationActivity load = screen.get();
        ShadowActivity.PermissionsRequest asked = shadowOf(load).getLastRequestedPermission();
        StartTest.answer(screen, PackageManager.PERMISSION_DENIED);
        assertSame(asked, shadowOf(load).getLastRequestedPermission()); // not asked again on return
        screen.pause(); // the user grants it in the system settings
        // The location is set while the screen is paused, so it is already in place when the
        // screen resumes with the permission granted.
        setLocation(20.5, 30.5);
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        screen.resume();
        idleFor(3000);
        idleUntil(() -> shadowOf(load).peekNextStartedActivity() != null);
        assertEquals(HomeActivity.class.getName(), shadowOf(load).getNextStartedActivity().getComponent().getClassName());
        // A new id, and a username equal to Utils.genUuid in both the session and the preferences,
        // show an anonymous sign-in rather than reuse of the logged-out account.
        assertNotEquals(oldId, Common.userId);
        assertEquals(Utils.genUuid(load), Common.username);
        assertEquals(Utils.genUuid(load), PrefUtils.getString(Constant.pref_username, null));

        Peer peer = new Peer("peer-30", "Misty", 20.5, 30.5);
        // The peer queries by the new user id, also passed as queueId; the first list entry is
        // that user, whose server-side name must be the device name.
        JSONObject user = peer.send(ServiceType.USER_INFO, new JSONObject().put("list", new JSONArray().put(Common.userId))
                .put("purpose", 1).put("queueId", Common.userId), ServiceType.USER_INFO).getJSONArray("list").getJSONObject(0);
        assertEquals(Utils.getDeviceName(), user.getString("name"));
    }
}
