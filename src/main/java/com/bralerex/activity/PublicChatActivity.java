/*
 * Hosts a two-tab pager: a public chat, and either a team picker (no team yet) or the chat of the
 * user's team. It runs in full-screen mode (0) or dialog mode (1) over a transparent window.
 * Dialog mode shows a close button and hands back to the chat head when closed or paused. Several
 * events restart the activity with its own intent: a radius change seen in onResume, the menu
 * switch to chat head mode, and a SET_TEAM broadcast arriving while no team chat tab exists. The
 * local broadcast receiver is registered in onCreate and removed in onDestroy.
 */
package com.bralerex.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.bralerex.common.Common;
import com.bralerex.common.Constant;
import com.bralerex.common.Notify;
import com.bralerex.common.Utils;
import com.bralerex.fragment.PublicChatFragment;
import com.bralerex.fragment.TeamFragment;
import com.bralerex.go.chat.R;
import com.bralerex.view.CusViewPager;

import java.util.ArrayList;
import java.util.List;

public class PublicChatActivity extends CusAppCompatActivity {
    private View vRoot;
    private View btnCloseChatView;
    public TabLayout tabLayout;
    private CusViewPager viewPager;

    private int mode;
    private ViewPagerAdapter viewPagerAdapter;
    private PublicChatFragment publicChatFragment;
    private PublicChatFragment teamChatFragment;
    private TeamFragment teamFragment;

    private BroadcastReceiver setTeamReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window is transparent so that in dialog mode the 10dp margins around the root show
        // what is behind; full-screen mode paints the root white instead.
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_public_chat);

        // The floating chat head is closed while this screen is shown; the close button, and
        // onPause in dialog mode, reopen it.
        if(Common.isChatHeadOpen){
            Utils.log("stop chathead nhe");
            Utils.closeChatHead(this);
        }

        getSupportActionBar().hide();
        getSupportActionBar().setTitle(R.string.app_name);
        getSupportActionBar().setElevation(0);
        vRoot = findViewById(R.id.v_root);
        btnCloseChatView = findViewById(R.id.btn_close_chat_view);
        tabLayout = findViewById(R.id.tabs);
        viewPager = findViewById(R.id.v_pager);

        btnCloseChatView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.openChatHead(PublicChatActivity.this);
                PublicChatActivity.this.finish();
            }
        });
        initViewPager();
        // A positive publicChatId opens the second tab instead of the first.
        if(getIntent().getLongExtra("publicChatId", 0) > 0) viewPager.setCurrentItem(1);
        registerBroadcastReceiver();
        // mode 0: full screen, mode 1: dialog (chat head)
        mode = getIntent().getIntExtra("mode", 0);
        if(mode == 0)initFullScreenMode();
        else initDialogMode();
    }

    @Override
    public void onResume(){
        super.onResume();
        if (Common.isRadiusChange) {
            Common.isRadiusChange = false;
            // Drops the synced markers for id 0 and for the team id, matching the two chats built
            // in initViewPager (teamId 3 gives "2_3"), and then restarts so both chats reload
            // under the new radius.
            Common.mapSyncedMessage.remove("2_0");
            Common.mapSyncedMessage.remove("2_" + Common.teamId);
            Intent intent = getIntent();
            finish();
            startActivity(intent);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // In dialog mode, leaving the screen turns it back into the chat head and finishes it, so
        // the dialog never stays paused in the background.
        if(mode == 1){
            Utils.openChatHead(this);
            finish();
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        unregisterBroadcastReceiver();
    }

    private void initDialogMode(){
        btnCloseChatView.setVisibility(View.VISIBLE);
        getSupportActionBar().hide();
        // The cast requires the root's parent to be a LinearLayout.
        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) vRoot.getLayoutParams();
        int margin = Utils.dpToPx(this, 10);
        param.setMargins(margin, margin, margin, margin);
        vRoot.setLayoutParams(param);
    }

    private void initFullScreenMode(){
        btnCloseChatView.setVisibility(View.GONE);
        getSupportActionBar().show();
        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) vRoot.getLayoutParams();
        param.setMargins(0,0,0,0);
        vRoot.setLayoutParams(param);
        vRoot.setBackgroundColor(getResources().getColor(R.color.white));
    }

    private void initViewPager() {
        publicChatFragment = PublicChatFragment.newInstance(0L);
        // Three exceeds the two pages, so both tabs are kept alive while switching.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setEnableSwitchTab(true);
        viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        viewPagerAdapter.addFragment(publicChatFragment, getString(R.string.public_chat));
        // A team id of 0 means no team, so the second tab is the team picker instead of a chat.
        if(Common.teamId == 0){
            teamFragment = new TeamFragment();
            viewPagerAdapter.addFragment(teamFragment, getString(R.string.team_chat));
        }else{
            teamChatFragment = PublicChatFragment.newInstance(Common.teamId);
            // Team names are indexed by team id, so the id must be a valid index into
            // Constant.teamNames.
            viewPagerAdapter.addFragment(teamChatFragment, Constant.teamNames[(int)Common.teamId]);
        }
        viewPager.setAdapter(viewPagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public void onBackPressed(){
        // Back goes only to the chat fragment of the current tab and super is never called. On the
        // second tab without a team chat, back therefore does nothing.
        if(viewPager.getCurrentItem() == 0){
            if(publicChatFragment != null) publicChatFragment.onBackPressed();
        }else{
            if(teamChatFragment != null) teamChatFragment.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_public_chat, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_setting:
                startActivity(new Intent(getBaseContext(), SettingActivity.class));
                break;
            case R.id.action_open_chat_head:
                // Reuses the launching intent with mode set to 1, so the restarted screen keeps
                // its other extras and opens in dialog mode.
                Intent intent = getIntent();
                intent.putExtra("mode", 1);
                finish();
                startActivity(intent);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void registerBroadcastReceiver(){
        setTeamReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                long teamId = intent.getLongExtra("teamId", 0);
                // Restarts only when a real team arrives while the second tab is still the picker;
                // once a team chat exists, later broadcasts are ignored.
                if(teamId > 0 && teamChatFragment == null){
                    Intent data = getIntent();
                    finish();
                    startActivity(data);
                }
            }
        };

        LocalBroadcastManager.getInstance(this).registerReceiver(setTeamReceiver, new IntentFilter(Notify.SET_TEAM.getValue()));
    }

    private void unregisterBroadcastReceiver(){
        LocalBroadcastManager.getInstance(this).unregisterReceiver(setTeamReceiver);
    }

    /**
     * Keeps fragments and titles in two parallel lists with matching indexes; every addFragment
     * call must come before setAdapter.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }
}
