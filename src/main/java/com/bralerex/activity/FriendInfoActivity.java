/*
 * Shows another user's profile, picked by the long "userId" intent extra, by adding a
 * ProfileFragment for that id into the v_contain container. The activity's own fields are filled
 * by fillData from mContact. The user-info broadcast reloads mContact from ContactManager, and the
 * follow broadcast sets its new relation type. The follow button sends a follow or unfollow
 * request and shows a progress dialog, which the follow broadcast for the same user closes. The
 * block menu item sends a block request only when the network check passes.
 */
package com.bralerex.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralerex.common.Notify;
import com.bralerex.common.SendPacketUtils;
import com.bralerex.common.Utils;
import com.bralerex.fragment.ProfileFragment;
import com.bralerex.go.chat.R;
import com.bralerex.manager.ContactManager;
import com.bralerex.model.Contact;

public class FriendInfoActivity extends CusAppCompatActivity implements View.OnClickListener {
    private ImageView imAvatar;
    private TextView tvPhone;
    private TextView tvMind;
    private TextView tvRelType;
    private ImageView imFollow;
    private CollapsingToolbarLayout ctlLayout;
    private BroadcastReceiver getUserInfoReceiver;
    private BroadcastReceiver followReceiver;
    private long userId;
    private Contact mContact;
    private String phone;
    private View btnFollow;
    private View btnMind;
    private View btnPhone;
    private View btnVideoCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contain);

        // Defaults to 0 when the extra is absent; the user-info receiver ignores any id of 0 or
        // less.
        userId = getIntent().getLongExtra("userId", 0);

        getSupportActionBar().setTitle(R.string.profile);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ProfileFragment fragment = ProfileFragment.newInstance(userId);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.v_contain, fragment);
        ft.commit();
    }

    /**
     * Does nothing while mContact is null. The mind text is only replaced when non-empty, so an
     * empty mind leaves whatever text was shown before. A relation type of 0 shows the follow
     * label and icon; any other value shows unfollow.
     */
    private void fillData() {
        if (mContact != null) {
            ctlLayout.setTitle(mContact.getName());
            tvPhone.setText("+" + mContact.getPhoneNumber());
            if (mContact.getMind() != null && mContact.getMind().length() > 0) {
                tvMind.setText(mContact.getMind());
            }
            Utils.loadAvatarBigContact(this, mContact.getUrlAvatar(), imAvatar);
            if (mContact.getRelType() == 0) {
                tvRelType.setText(R.string.follow);
                imFollow.setImageResource(R.drawable.ic_follow);
            } else {
                tvRelType.setText(R.string.unfollow);
                imFollow.setImageResource(R.drawable.ic_follow_s);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            // Blocks the viewed user with flag 1; when the network check fails nothing is sent and
            // no message is shown here.
            case R.id.action_block:
                if (Utils.checkNetwork(this)) {
                    SendPacketUtils.blockUser(userId, 1);
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_phone: {
                btnPhone.setEnabled(false);
                btnVideoCall.setEnabled(false);
            }
            break;
            case R.id.btn_video_call: {
                btnPhone.setEnabled(false);
                btnVideoCall.setEnabled(false);
            }
            break;
            // Toggles the relation: type 0 sends follow(userId, 1) and any other type sends
            // follow(userId, 0). The waiting dialog stays open until the follow receiver gets a
            // broadcast for this userId. mContact must already be loaded.
            case R.id.btn_follow: {
                showProgressDialog(R.string.waiting);
                if (mContact.getRelType() == 0) {
                    SendPacketUtils.follow(userId, 1);
                } else {
                    SendPacketUtils.follow(userId, 0);
                }
            }
            break;
            case R.id.btn_new_chat: {
                Intent intent = new Intent(getBaseContext(), ChatActivity.class);
                // Uses the loaded contact's own id rather than the userId field from the intent.
                intent.putExtra("userId", mContact.getUserId());
                startActivity(intent);
            }
            break;
        }
    }

    private void registerBroadcastReceiver() {
        getUserInfoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // queueId holds the id the user info was fetched for; broadcasts for other users,
                // or a missing id (0), are ignored.
                long queueId = intent.getLongExtra("queueId", 0);
                if (queueId == userId && userId > 0) {
                    mContact = ContactManager.getInstance().getContact(userId);
                    if (mContact != null) {
                        fillData();
                    }
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(getUserInfoReceiver, new IntentFilter(Notify.GET_USER_INFO.getValue()));

        followReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any exception thrown while applying the new relation is printed and swallowed,
                // so the broadcast never reaches the system as a crash.
                try {
                    int relType = intent.getIntExtra("relType", 0);
                    // Only a reply for this user closes the dialog; replies for other users leave
                    // it open.
                    if (userId == intent.getLongExtra("userId", 0)) {
                        dissmissProgressDialog();
                        mContact.setRelType(relType);
                        fillData();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };

        LocalBroadcastManager.getInstance(this).registerReceiver(followReceiver, new IntentFilter(Notify.FOLLOW.getValue()));
    }

    /**
     * Removes both receivers created by registerBroadcastReceiver, so it pairs with one earlier
     * call to it.
     */
    private void unregisterBroadcastReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(getUserInfoReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(followReceiver);
    }
}
