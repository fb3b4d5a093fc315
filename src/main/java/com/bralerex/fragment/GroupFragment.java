/*
 * Lists every phonebook contact, the ones using the app first and then the rest, in a layout
 * shared with the followed-contacts screen. A load follows the same DataHandler path with the
 * GET_CONTACTS key: doWork reads from Common.db, and end binds the adapter and toggles the
 * empty-state text. scanPhonebook shows a progress banner and starts the scan. A
 * SCAN_PHONEBOOK_COMPLETE broadcast hides the banner, reloads the list and shows a completion
 * message. The receiver is registered in onCreate and removed in onDestroy.
 */
package com.bralerex.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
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
import com.bralerex.common.Utils;
import com.bralerex.go.chat.R;
import com.bralerex.model.Contact;

import java.util.ArrayList;
import java.util.List;

public class GroupFragment extends CusFragment implements View.OnClickListener {
    private static final String GET_CONTACTS = "get_contacts";
    private ContactAdapter contactAdapter;
    private ListView lvContact;
    private TextView tvNoResult;
    private List<Contact> contacts = new ArrayList<>();
    /**
     * Receiver for SCAN_PHONEBOOK_COMPLETE. It has to be kept so that onDestroy can unregister the
     * same instance.
     */
    private BroadcastReceiver scanPhonebookComplete;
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
        // Inflates the same fragment_contact layout that the followed-contacts screen uses, so the
        // view ids below match.
        View view = inflater.inflate(R.layout.fragment_contact, null);

        vScanPhonebook = view.findViewById(R.id.v_scan_phonebook);

        lvContact = view.findViewById(R.id.lv_contact);
        tvNoResult = view.findViewById(R.id.tv_no_result);
        tvNoResult.setVisibility(View.GONE);

        getContacts();

        lvContact.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Only the user's own entry reacts to a tap. Taps on other contacts do nothing,
                // and a tap before the first load ends is caught here because contactAdapter is
                // still null.
                try {
                    Contact contact = contactAdapter.getContact(position);
                    if (contact.getUserId() == Common.userId) {
                        startActivity(new Intent(getActivity(), InfoActivity.class));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        return view;
    }

    private void registerBroadcastReceiver() {
        IntentFilter filter = new IntentFilter(Notify.SCAN_PHONEBOOK_COMPLETE.getValue());
        scanPhonebookComplete = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                vScanPhonebook.setVisibility(View.GONE);
                getContacts();
                Utils.reportMessage(getActivity(), R.string.synchronizing_contacts_complete);
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(scanPhonebookComplete, filter);
    }

    /**
     * Shows the banner first, so the user sees progress until the completion broadcast hides it
     * again. This method does no permission check of its own.
     */
    public void scanPhonebook() {
        vScanPhonebook.setVisibility(View.VISIBLE);

        Utils.scanPhonebook();
    }

    private void unregisterBroadcastReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(scanPhonebookComplete);
    }

    private void getContacts() {
        Object[] params = {GET_CONTACTS};
        DataHandler handler = new DataHandler(getActivity(), this);
        handler.execute(params);
    }

    /**
     * contacts ends as the list returned for app users with the non-user list appended, so app
     * users always come first.
     */
    private void doGetContacts() {
        contacts = Common.db.getListAllContactUseApp();
        contacts.addAll(Common.db.getListAllContactNoUseApp());
    }

    private void doneGetContacts() {
        // The adapter is built on the first load of each list view only. Later loads replace its
        // data through setContacts.
        if (contactAdapter == null || lvContact.getAdapter() == null) {
            contactAdapter = new ContactAdapter(getActivity(), contacts);
            lvContact.setAdapter(contactAdapter);
        } else {
            contactAdapter.setContacts(contacts);
        }
        // With no contacts at all, the list is hidden and tvNoResult takes its place.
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
        // params[0] carries the key from getContacts, and other keys are ignored.
        String key = (String) params[0];
        if (key.equals(GET_CONTACTS)) {
            doGetContacts();
        }
    }

    @Override
    public void end(Object[] params) {
        String key = (String) params[0];
        if (key.equals(GET_CONTACTS)) {
            doneGetContacts();
        }
    }

}
