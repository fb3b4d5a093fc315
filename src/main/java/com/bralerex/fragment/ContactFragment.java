/*
 * Shows the followed contacts in a list and reloads them from the local database when a phonebook
 * scan completes or the friend list is updated. Each load goes through DataHandler with the
 * GET_CONTACTS key. doWork fills contacts from Common.db, and end hands control to
 * doneGetContacts, which binds the list and switches to the empty-state text when nothing came
 * back. The broadcast receivers are registered in onCreate and removed in onDestroy, so they
 * follow the fragment's lifetime rather than its view's. scanPhonebook asks for READ_CONTACTS on
 * Android M and later before it calls Utils.scanPhonebook.
 */
package com.bralerex.fragment;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.bralerex.activity.InfoActivity;
import com.bralerex.adapter.ContactAdapter;
import com.bralerex.common.Common;
import com.bralerex.common.DataHandler;
import com.bralerex.common.Notify;
import com.bralerex.common.SendPacketUtils;
import com.bralerex.common.Utils;
import com.bralerex.go.chat.R;
import com.bralerex.model.Contact;

import java.util.ArrayList;
import java.util.List;

public class ContactFragment extends CusFragment implements View.OnClickListener {
    /**
     * Key passed to DataHandler and compared in doWork and end, so a load and its completion step
     * stay paired.
     */
    private static final String GET_CONTACTS = "get_contacts";
    /**
     * Request code that onRequestPermissionsResult matches to resume the phonebook scan.
     */
    private static final int PERMISSION_RQ_CONTACT = 100;

    private ContactAdapter contactAdapter;
    private ListView lvContact;
    private TextView tvNoResult;
    /**
     * Starts empty and is replaced wholesale by doGetContacts on each load, not edited in place.
     */
    private List<Contact> contacts = new ArrayList<>();
    private BroadcastReceiver scanPhonebookReceiver;
    private BroadcastReceiver listFriendReceiver;
    private View vScanPhonebook;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerBroadcastReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterBroadcastReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contact, null);

        vScanPhonebook = view.findViewById(R.id.v_scan_phonebook);

        lvContact = view.findViewById(R.id.lv_contact);
        tvNoResult = view.findViewById(R.id.tv_no_result);
        tvNoResult.setVisibility(View.GONE);

        // Shows what is already stored locally, before the server request below has any effect.
        getContacts();

        lvContact.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // contactAdapter stays null until the first load finishes, so a tap before then
                // throws inside this try and is only logged.
                try {
                    Contact contact = contactAdapter.getContact(position);
                    // The signed-in user's own entry opens InfoActivity, and every other entry
                    // opens through Utils.viewInfo with that contact's id.
                    if (contact.getUserId() == Common.userId) {
                        startActivity(new Intent(getActivity(), InfoActivity.class));
                    } else {
                        Utils.viewInfo(getActivity(), contact.getUserId());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Asks the server for the friend list with argument 0. The UPDATE_FRIEND receiver reloads
        // the list from the database whenever that notification is broadcast.
        SendPacketUtils.getListFriend(0);

        return view;
    }

    /**
     * Both receivers hide the scan banner and rerun getContacts, so a finished scan and a friend
     * update refresh the list in the same way.
     */
    private void registerBroadcastReceiver() {
        IntentFilter filter = new IntentFilter(Notify.SCAN_PHONEBOOK_COMPLETE.getValue());
        scanPhonebookReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                vScanPhonebook.setVisibility(View.GONE);
                getContacts();
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(scanPhonebookReceiver, filter);

        listFriendReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                vScanPhonebook.setVisibility(View.GONE);
                getContacts();
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(listFriendReceiver, new IntentFilter(Notify.UPDATE_FRIEND.getValue()));

    }

    private void unregisterBroadcastReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(scanPhonebookReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(listFriendReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any single denied entry stops here. An empty grantResults array skips the loop and still
        // reaches scanPhonebook, which checks the permission again and asks for it again if it is
        // still missing.
        if (grantResults.length > 0) {
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }
        }
        switch (requestCode) {
            case PERMISSION_RQ_CONTACT:
                scanPhonebook();
                break;
        }
    }

    public void scanPhonebook() {
        // Below Android M there is no runtime check, and the scan starts at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissions = new ArrayList<>();
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS)
                    != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.READ_CONTACTS);
            }

            if (permissions.size() > 0) {
                String[] strPermission = new String[permissions.size()];
                strPermission = permissions.toArray(strPermission);
                // The scan continues only when the result comes back to this fragment with
                // PERMISSION_RQ_CONTACT.
                requestPermissions(strPermission, PERMISSION_RQ_CONTACT);
                return;
            }
        }

        // Reached below M, or on M and later once READ_CONTACTS is already granted.
        Utils.scanPhonebook();
    }

    private void getContacts() {
        Object[] params = {GET_CONTACTS};
        DataHandler handler = new DataHandler(getActivity(), this);
        handler.execute(params);
    }

    /**
     * Reads only the followed contacts. Completion handling lives in doneGetContacts.
     */
    private void doGetContacts() {
        contacts = Common.db.getListFollowing();
    }

    private void doneGetContacts() {
        // The adapter is created once per list view. Later loads hand over the new list through
        // setContacts.
        if (contactAdapter == null || lvContact.getAdapter() == null) {
            contactAdapter = new ContactAdapter(getActivity(), contacts);
            lvContact.setAdapter(contactAdapter);
        } else {
            contactAdapter.setContacts(contacts);
        }
        // An empty result hides the list and shows tvNoResult instead.
        if (contacts.size() > 0) {
            lvContact.setVisibility(View.VISIBLE);
            tvNoResult.setVisibility(View.GONE);
        } else {
            lvContact.setVisibility(View.GONE);
            tvNoResult.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void start() {
    }

    @Override
    public void doWork(Object... params) {
        // params[0] is the key given to getContacts, and any other key is ignored.
        String key = (String) params[0];
        if (key.equals(GET_CONTACTS)) {
            doGetContacts();
        }
    }

    @Override
    public void end(Object[] params) {
        // Runs the completion step for the same key that doWork handled.
        String key = (String) params[0];
        if (key.equals(GET_CONTACTS)) {
            doneGetContacts();
        }
    }
}
