/*
 * Drives the home screen's contact, group and call-history views against the test server and a
 * fake phonebook. Each test signs in, acts through clicks or peers, and reads a list by drawing
 * every adapter row and taking its tv_name text. After remakeView is called on a fragment, the
 * same names must appear again. The phonebook scan is checked through a Robolectric content
 * provider that records the queried URI, and through the contacts permission request and grant.
 */
package com.bralerex;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bralerex.activity.FriendInfoActivity;
import com.bralerex.activity.HomeActivity;
import com.bralerex.common.Common;
import com.bralerex.common.Constant;
import com.bralerex.common.PrefUtils;
import com.bralerex.fragment.ContactFragment;
import com.bralerex.fragment.GroupFragment;
import com.bralerex.go.chat.R;
import com.bralerex.model.Contact;
import com.bralerex.network.ServiceType;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** J22 following list, J23 group and phonebook scan, J24 call history. */
public class ContactsTest extends AppTestBase {

    /** The device's contacts: one phone number. */
    public static class Phones extends DeviceProvider {
        /**
         * Static so the test can read it even though Robolectric creates the provider instance;
         * null means no query has reached it yet.
         */
        static Uri asked;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            asked = uri;
            // The cursor takes the caller's projection but fills a single value per row, so it
            // serves a one-column projection such as a phone number.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"+1 555-0100"});
            return cursor;
        }
    }

    /**
     * Returns an empty list while the ListView or its adapter is missing, so idleUntil can poll
     * before the fragment has filled it. Each row is drawn fresh with a null convertView.
     */
    static List<String> names(View container) {
        ListView list = container.findViewById(R.id.lv_contact);
        List<String> names = new ArrayList<>();
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tv_name)).getText().toString());
        return names;
    }

    @Test
    public void contactTabListsTheFollowedUsersAndARowOpensTheProfile() throws Exception {
        // Both users exist but only Misty is followed, so the list must hold exactly her and not
        // Brock.
        Peer misty = new Peer("contact-misty", "Misty", -40, -60);
        new Peer("contact-brock", "Brock", -40, -60);
        HomeActivity home = signIn("contact-ash", "Ash", -40, -60);
        Peer device = new Peer("contact-ash", "Ash", -40, -60); // the same account on another phone
        // The follow is made from the other device, so the app can only learn of it from the
        // server.
        device.send(ServiceType.FOLLOW, new JSONObject().put("userId", misty.userId).put("relType", 1), ServiceType.FOLLOW);
        click(home, R.id.tab_contact);
        View tab = home.findViewById(R.id.v_contact);
        idleUntil(() -> names(tab).equals(List.of("Misty")));
        // After remakeView the fragment must show the same single name again.
        remakeView(home.getSupportFragmentManager().findFragmentById(R.id.v_contact));
        idleUntil(() -> names(tab).equals(List.of("Misty")));
        ListView list = tab.findViewById(R.id.lv_contact);
        // Tapping the first row must start FriendInfoActivity with Misty's userId as the extra.
        shadowOf(list).performItemClick(0);
        Intent profile = shadowOf(home).getNextStartedActivity();
        assertEquals(FriendInfoActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(misty.userId, profile.getLongExtra("userId", 0));
    }

    @Test
    public void groupListsAppUsersThenOthersAndScansThePhonebook() throws Exception {
        // Misty posts at the same spot where Ash signs in, so Ash's feed shows her post and her
        // contact gets stored.
        Peer misty = new Peer("group-misty", "Misty", -60, 120);
        misty.send(ServiceType.POKEMON_NEW_POST, new JSONObject().put("text", "Hi").put("lat", -60).put("lng", 120)
                .put("tmpId", 1).put("type", 0), ServiceType.POKEMON_NEW_POST);
        HomeActivity home = signIn("group-ash", "Ash", -60, 120);
        idleUntil(() -> Common.db.getContact(misty.userId) != null); // the feed looked up its author
        Contact aaron = new Contact(); // a phonebook entry that does not use the app
        aaron.setName("Aaron");
        aaron.setPhoneNumber("15550199");
        Common.db.insertContact(aaron);
        click(home, R.id.btn_group);
        View group = home.findViewById(R.id.v_contain_group);
        // App users come before phonebook-only entries: the order is Misty then Aaron, although
        // "Aaron" sorts first alphabetically.
        idleUntil(() -> names(group).equals(List.of("Misty", "Aaron")));
        remakeView(home.getSupportFragmentManager().findFragmentById(R.id.v_contain_group));
        idleUntil(() -> names(group).equals(List.of("Misty", "Aaron")));
        // The bottom tab bar is hidden while the group view is open.
        assertEquals(View.GONE, home.findViewById(R.id.v_tab).getVisibility());

        // Registering under ContactsContract.AUTHORITY routes the scan's ContentResolver queries
        // to Phones.
        Robolectric.buildContentProvider(Phones.class).create(ContactsContract.AUTHORITY);
        // The flag starts true; after the scan, reading it with a default of true gives false,
        // which shows the scan cleared it itself.
        PrefUtils.putBoolean(Constant.pref_scan_phonebook, true);
        ((GroupFragment) home.getSupportFragmentManager().findFragmentById(R.id.v_contain_group)).scanPhonebook();
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, Phones.asked);
        View scanning = group.findViewById(R.id.v_scan_phonebook);
        // The scanning view is already visible when scanPhonebook returns and hides once the work
        // is done, after which the completion toast shows.
        assertEquals(View.VISIBLE, scanning.getVisibility());
        idleUntil(() -> scanning.getVisibility() == View.GONE);
        assertEquals(app().getString(R.string.synchronizing_contacts_complete), ShadowToast.getTextOfLatestToast());
        assertFalse(PrefUtils.getBoolean(Constant.pref_scan_phonebook, true));

        // the contact screen's scan waits for the contacts permission, then scans
        Phones.asked = null;
        // With the permission denied, scanPhonebook must ask for it instead of querying; asked was
        // reset to null so only this scan can set it.
        shadowOf(app()).denyPermissions(Manifest.permission.READ_CONTACTS);
        click(home, R.id.btn_contact);
        idleFor(100);
        ((ContactFragment) home.getSupportFragmentManager().findFragmentById(R.id.v_contain_contact)).scanPhonebook();
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // 0 is PackageManager.PERMISSION_GRANTED. Passing the recorded request back to the
        // activity must lead to the query.
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0});
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, Phones.asked);
    }

    /**
     * With no calls, the call list shows the no_calls text as its first child. Tapping btn_life
     * hides it and brings back the tab bar.
     */
    @Test
    public void callHistoryOpensFromTheDrawer() {
        HomeActivity home = signIn("call-ash", "Ash", 0, -150);
        click(home, R.id.btn_call_history);
        idleFor(10);
        ViewGroup calls = home.findViewById(R.id.v_contain_call);
        assertEquals(View.VISIBLE, calls.getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.v_contain_life).getVisibility());
        assertEquals(app().getString(R.string.no_calls), ((TextView) calls.getChildAt(0)).getText().toString());
        click(home, R.id.btn_life);
        assertEquals(View.GONE, calls.getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.v_tab).getVisibility());
    }
}
