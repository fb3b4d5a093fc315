/*
 * Lists the account's active sessions, split into this device's session and the others. Each time
 * the screen resumes, it registers a GET_SESSIONS receiver and asks the server for the list. The
 * reply replaces the loading view with the list and fills the header from the entry whose id
 * matches the stored session id. The remaining entries go into the list, or the "no other
 * sessions" view shows. The receiver is removed in onPause, so replies that arrive while the
 * screen is paused are never received.
 */
package com.bralerex.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.bralerex.adapter.SessionAdapter;
import com.bralerex.common.Constant;
import com.bralerex.common.DateTimeUtils;
import com.bralerex.common.Notify;
import com.bralerex.common.PrefUtils;
import com.bralerex.common.SendPacketUtils;
import com.bralerex.go.chat.R;
import com.bralerex.model.SessionActive;
import com.bralerex.view.ExpandableHeightListView;

import java.util.ArrayList;

public class SessionsActivity extends CusAppCompatActivity {
    private View vLoading;
    private View vListSession;
    private View vNoSessionOther;
    private TextView tvLastActive;
    private TextView tvInfo;
    private ExpandableHeightListView lvSessions;

    private ArrayList<SessionActive> sessionActives = new ArrayList<SessionActive>();
    private SessionAdapter sessionAdapter;
    private BroadcastReceiver getSessionsReceiver;

    /**
     * This device's session id from preferences, or 0 if none is stored; an entry matches it only
     * when its id is equal.
     */
    private long curSessionId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sessions);
        curSessionId = PrefUtils.getLong(Constant.pref_session_id, 0);
        getSupportActionBar().setTitle(R.string.session);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        vLoading = findViewById(R.id.v_scan_phonebook);
        vListSession = findViewById(R.id.v_list_session);
        vNoSessionOther = findViewById(R.id.tv_no_session_other);
        tvInfo = findViewById(R.id.tv_info);
        tvLastActive = findViewById(R.id.tv_last_online);
        lvSessions = findViewById(R.id.lv_sessions);
        lvSessions.setExpanded(true);

        // The loading view stays until the first GET_SESSIONS reply arrives.
        vLoading.setVisibility(View.VISIBLE);
        vListSession.setVisibility(View.GONE);
    }

    @Override
    public void onResume(){
        super.onResume();
        registerBroadcastReceiver();
        // The reply comes back through the GET_SESSIONS broadcast, so it is asked for only once the
        // receiver is registered.
        SendPacketUtils.getSessions();
    }

    @Override
    public void onPause(){
        super.onPause();
        unregisterBroadcastReceiver();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void registerBroadcastReceiver(){
        IntentFilter intentFilter = new IntentFilter(Notify.GET_SESSIONS.getValue());
        getSessionsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                vLoading.setVisibility(View.GONE);
                vListSession.setVisibility(View.VISIBLE);
                // Replaces the list on each reply, so a second reply rebuilds the view from
                // scratch.
                sessionActives = intent.getParcelableArrayListExtra("list");
                // show the current session separately and keep only the other ones in the list
                for(SessionActive session : sessionActives){
                    if(session.getSessionId() == curSessionId){
                        String platform = context.getString(R.string.ios);
                        // Platform type 2 is labelled Android and every other value iOS; the label
                        // is then followed by a space and the platform version.
                        if(session.getPlatformType() == 2) platform = context.getString(R.string.android);
                        platform += " " + session.getPlatformVersion();
                        tvInfo.setText(session.getDeviceName() + " - " + platform);
                        tvLastActive.setText(DateTimeUtils.getTimeString(session.getLastActive(), context));
                        sessionActives.remove(session);
                        // The loop stops right after the remove, so iteration never goes on over
                        // the changed list, and at most one entry is taken out.
                        break;
                    }
                }
                // A new adapter is built on each reply, so the list shows only the latest
                // sessions.
                if(sessionActives.size() > 0) {
                    sessionAdapter = new SessionAdapter(getBaseContext(), sessionActives);
                    lvSessions.setAdapter(sessionAdapter);
                    sessionAdapter.notifyDataSetChanged();
                    vNoSessionOther.setVisibility(View.GONE);
                }else{
                    // Shown when the reply held only this device's session or was empty.
                    vNoSessionOther.setVisibility(View.VISIBLE);
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(getSessionsReceiver, intentFilter);
    }

    private void unregisterBroadcastReceiver(){
        LocalBroadcastManager.getInstance(this).unregisterReceiver(getSessionsReceiver);
    }
}
