/*
 * Shows the user's conversation list, read from the local database and kept current by local
 * broadcasts. onCreate asks the server to sync conversations changed since the stored last-sync
 * time, starts a load through DataHandler and registers the receivers. doWork and end both
 * dispatch on the tag handed to DataHandler: for GET_CONVERSATIONS, doWork fills conversations
 * from the database and end binds it to the list view. The conversations field is shared by the
 * loader, the row click handler and the update receiver. The receivers live from onCreate to
 * onDestroy, not just while the view exists.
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

import com.bralerex.activity.ChatActivity;
import com.bralerex.adapter.ConversationAdapter;
import com.bralerex.common.Common;
import com.bralerex.common.Constant;
import com.bralerex.common.DataHandler;
import com.bralerex.common.DateTimeUtils;
import com.bralerex.common.Notify;
import com.bralerex.common.PrefUtils;
import com.bralerex.common.SendPacketUtils;
import com.bralerex.common.Utils;
import com.bralerex.go.chat.R;
import com.bralerex.model.Conversation;

import java.util.ArrayList;
import java.util.List;

public class ListChatFragment extends CusFragment implements View.OnClickListener {
    // task tag
    private final static String GET_CONVERSATIONS = "get_conversations";

    // view
    private ListView lvConversation;
    private View tvNoResult;

    // data
    private List<Conversation> conversations = new ArrayList<>();
    /**
     * Built on the first non-empty result and reused afterwards, so it stays null while nothing
     * has been shown.
     */
    private ConversationAdapter adapter;

    // receivers
    private BroadcastReceiver updateConversaionReceiver;
    private BroadcastReceiver cloudConversationReceiver;
    private BroadcastReceiver scanPhonebookComplete;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Falls back to 0 when no last-sync time is stored.
        SendPacketUtils.syncConversation(PrefUtils.getLong(Constant.pref_last_sync_conversation, 0));

        this.getConversations();

        // Paired with unregisterBroadcastReciever in onDestroy.
        this.registerBroadcastReciever();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        unregisterBroadcastReciever();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list_chat, null);

        this.lvConversation = view.findViewById(R.id.lv_conversaion);
        this.tvNoResult = view.findViewById(R.id.tv_no_result);

        this.lvConversation.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                try {
                    // Position i indexes conversations, which doneGetConversations hands to the
                    // adapter each time, so the tapped row and the entry match.
                    Conversation conversation = conversations.get(i);
                    // Only type 0 opens ChatActivity, sending conId as the "userId" extra; tapping
                    // a row of any other type does nothing.
                    if (conversation.getType() == 0) {
                        Intent intent = new Intent(getActivity(), ChatActivity.class);
                        intent.putExtra("userId", conversation.getConId());
                        ListChatFragment.this.startActivity(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        return view;
    }

    @Override
    public void onClick(View view) {

    }

    // ==================== START ========================= //

    private void getConversations() {
        // The tag is the only param; doWork and end read it back from index 0.
        Object[] params = new Object[1];
        params[0] = GET_CONVERSATIONS;

        DataHandler dataHandler = new DataHandler(getActivity(), this);
        dataHandler.execute(params);
    }

    private void doGetConversations() {
        // read data
        conversations = Common.db.getListConversation();

        // convert date to short date
        for (Conversation conversation : conversations) {
            // The short date is computed once per row here, so the adapter can show it as is; the
            // update receiver recomputes it for rows it changes.
            conversation.setShortDate(DateTimeUtils.getConversationShortDate(conversation.getDatetime(), getActivity()));
        }
    }

    private void doneGetConversations() {
        // An empty result hides the list and shows tvNoResult, leaving any adapter as it was.
        if (conversations.size() > 0) {
            this.lvConversation.setVisibility(View.VISIBLE);
            this.tvNoResult.setVisibility(View.GONE);

            if (adapter == null) {
                adapter = new ConversationAdapter(getActivity(), conversations);
                lvConversation.setAdapter(adapter);
            } else {
                // The adapter gets the current reference, because load and sort both swap
                // conversations for a new list.
                adapter.setConversations(conversations);
            }
        }  else {
            this.lvConversation.setVisibility(View.GONE);
            this.tvNoResult.setVisibility(View.VISIBLE);
        }
    }



    // ==================== END ========================= //

    private void registerBroadcastReciever() {
        // update receiver
        this.updateConversaionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // conId, chatType
                long conId = intent.getLongExtra("conId", 0L);
                // conId and chatType together pick one row; each falls back to 0 when the extra is
                // missing.
                int chatType = intent.getIntExtra("chatType", 0);

                Conversation conversation = Common.db.getConversation(conId, chatType);
                // Conversations the database no longer returns, and those of type 2, are never
                // added or updated here.
                if (conversation == null || conversation.getType() == 2 || conversations == null) {
                    return;
                }

                // add or update inner list
                boolean isUpdate = false;
                for (Conversation item : conversations) {
                    // update
                    if (item.getConId() == conversation.getConId() && item.getType() == conversation.getType()) {
                        item.setText(conversation.getText());
                        item.setDatetime(conversation.getDatetime());
                        item.setStatus(conversation.getStatus());
                        item.setModified(conversation.getModified());
                        item.setLastSenderId(conversation.getLastSenderId());
                        item.setLastMsgId(conversation.getLastMsgId());
                        item.setLastMsgType(conversation.getLastMsgType());
                        // Refreshed because the datetime it is derived from has just changed.
                        item.setShortDate(DateTimeUtils.getConversationShortDate(conversation.getDatetime(), getActivity()));

                        item.setUnread(conversation.getUnread());

                        isUpdate = true;
                        break;
                    }
                }

                // A conversation with no matching row is appended; the sort below then decides
                // where it appears.
                if (!isUpdate)
                    conversations.add(conversation);

                // The order comes entirely from Utils.sortConversation, whose result replaces the
                // list.
                conversations = Utils.sortConversation(conversations);

                // update list view
                doneGetConversations();
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateConversaionReceiver, new IntentFilter(Notify.UPDATE_CONVERSATION.getValue()));

        this.cloudConversationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // reload from database
                getConversations();
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(cloudConversationReceiver, new IntentFilter(Notify.CLOUD_CONVERSATION.getValue()));

        IntentFilter scanPhonebookFilter = new IntentFilter(Notify.SCAN_PHONEBOOK_COMPLETE.getValue());
        this.scanPhonebookComplete = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Redraws the existing rows without reloading; does nothing before the first
                // non-empty load has created the adapter.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(scanPhonebookComplete, scanPhonebookFilter);
    }

    private void unregisterBroadcastReciever() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateConversaionReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(cloudConversationReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(scanPhonebookComplete);
    }

    @Override
    public void start() {

    }

    @Override
    public void doWork(Object... params) {
        // Only GET_CONVERSATIONS is handled; any other tag is ignored.
        String tag = (String)params[0];

        if (tag.equals(GET_CONVERSATIONS))
            doGetConversations();
    }

    @Override
    public void end(Object[] object) {
        // end receives the same params array that doWork was given.
        String tag = (String)object[0];

        if (tag.equals(GET_CONVERSATIONS))
            doneGetConversations();
    }
}
