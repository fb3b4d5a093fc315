/*
 * Shows one user's card (avatar, name, score, team) and two rank lists fetched on demand, either
 * for the signed-in user or for someone else. onCreate reads the user id from the arguments, takes
 * any cached contact from ContactManager and registers four local broadcast receivers. For another
 * user it also sends a user-info request. Button clicks send packets through SendPacketUtils. The
 * replies come back as broadcasts whose receivers update the shared contact field, then redraw
 * through fillData or fillRankList. The receivers live from onCreate to onDestroy, while the view
 * fields are set only once onCreateView has run.
 */
package com.bralerex.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bralerex.activity.ChatActivity;
import com.bralerex.activity.ViewPhotoActivity;
import com.bralerex.common.Common;
import com.bralerex.common.Constant;
import com.bralerex.common.Notify;
import com.bralerex.common.SendPacketUtils;
import com.bralerex.common.Utils;
import com.bralerex.go.chat.R;
import com.bralerex.manager.ContactManager;
import com.bralerex.model.Contact;

import java.util.List;

import org.json.JSONArray;

public class PokeFragment extends CusFragment implements OnClickListener {
    /**
     * Id of the profile on show. Comparing it with Common.userId decides the own-profile layout,
     * and it is used to filter incoming info and follow broadcasts.
     */
    private long userId;
    private TextView btnFreeMessage;
    private TextView btnFollow;
    private ImageView imAvatar;
    private TextView tvName;
    private TextView tvScore;
    /**
     * Shared by fillData, the click handlers and the receivers. It stays null until ContactManager
     * holds this user, and getUserInfoReceiver replaces it when the info reply arrives.
     */
    private Contact contact;
    private View btnTeam;
    private TextView tvTeam;

    /**
     * Each rank list has a load button, a progress view, a title and a row container. While a
     * request is pending the button is hidden and the progress view shown, and getRankReceiver
     * swaps them back.
     */
    private View btnLoadRankNearby;
    private View btnLoadRankAll;
    private View prLoadingRankNearby;
    private View prLoadRankAll;
    private LinearLayout vListRankNearby;
    private LinearLayout vListRankAll;
    private View vLoadingRankNearby;
    private View vLoadingRankAll;
    private View vTitleRankAll;
    private View vTitleRankNearby;

    /**
     * Keeping the id in the arguments bundle lets the system re-create the fragment with the same
     * user. onCreate reads it back from there.
     */
    public static PokeFragment newInstance(long userId) {
        PokeFragment pokeFragment = new PokeFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("userId", userId);
        pokeFragment.setArguments(bundle);
        return pokeFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This needs the fragment to have been built by newInstance, since getArguments() returns
        // null when no arguments were set.
        userId = getArguments().getLong("userId");
        // This can be null for a user not yet cached. fillData then does nothing until the info
        // reply fills the contact.
        contact = ContactManager.getInstance().getContact(userId);
        registerBroadcastReciever();
        // The own profile is already local, so only other users are fetched. getUserInfoReceiver
        // accepts only replies whose queueId equals userId.
        if (userId != Common.userId) {
            JSONArray userIds = new JSONArray();
            userIds.put(userId);
            SendPacketUtils.getUserInfo(userIds, Constant.purpose_user_info_for_viewing, userId);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterBroadcastReciever();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_poke, null);
        btnFreeMessage = v.findViewById(R.id.btn_new_chat);
        btnFollow = v.findViewById(R.id.btn_follow);
        imAvatar = v.findViewById(R.id.im_avatar);
        tvTeam = v.findViewById(R.id.tv_team);
        tvName = v.findViewById(R.id.tv_pokemon_name);
        tvScore = v.findViewById(R.id.tv_score);
        btnLoadRankNearby = v.findViewById(R.id.im_load_rank_nearby);
        btnLoadRankAll = v.findViewById(R.id.im_load_rank_all);
        prLoadingRankNearby = v.findViewById(R.id.pr_load_rank_nearby);
        prLoadRankAll = v.findViewById(R.id.pr_load_rank_all);
        vLoadingRankNearby = v.findViewById(R.id.v_load_rank_nearby);
        vLoadingRankAll = v.findViewById(R.id.v_load_rank_all);
        vListRankAll = v.findViewById(R.id.v_list_rank_all);
        vListRankNearby = v.findViewById(R.id.v_list_rank_nearby);
        vTitleRankNearby = v.findViewById(R.id.v_title_rank_nearby);
        vTitleRankAll = v.findViewById(R.id.v_title_rank_all);
        btnTeam = v.findViewById(R.id.btn_team);

        btnTeam.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // The item order here fixes the index that arrives as which in the handler below.
                builder.setItems(new String[]{getString(R.string.team_instict), getString(R.string.team_mystic), getString(R.string.team_valor)}, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Team ids start at 1; 0 means no team chosen
                        int teamId = 0;
                        // Maps the list position to a team id. For example, tapping the second
                        // item (which 1) sends Constant.team_mystic_id. Any other value leaves
                        // teamId at 0.
                        if (which == 0) {
                            teamId = Constant.team_instict_id;
                        } else if (which == 1) {
                            teamId = Constant.team_mystic_id;
                        } else if (which == 2) {
                            teamId = Constant.team_valor_id;
                        }
                        // The team is sent to the server for every pick. The local copy is changed
                        // only when this card is the signed-in user's own.
                        SendPacketUtils.updateTeam(teamId);
                        // Writing the contact and the database copy lets fillData show the team
                        // name at once and disable the button, without waiting for a reply.
                        if (contact != null && contact.getUserId() == Common.userId) {
                            contact.setTeamId(teamId);
                            Common.db.updateContact(contact);
                        }
                        fillData();
                    }
                });
                builder.setTitle(R.string.choose_team_confirm);
                builder.show();
            }
        });

        btnLoadRankNearby.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hiding the button stops a second request while one is pending. The rank receiver
                // makes it visible again when the list arrives.
                btnLoadRankNearby.setVisibility(View.GONE);
                prLoadingRankNearby.setVisibility(View.VISIBLE);
                // Sends whatever position Common.lat and Common.lng hold at the moment of the tap.
                SendPacketUtils.pokemonListRankNearby(Common.lat, Common.lng);
            }
        });

        btnLoadRankAll.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                btnLoadRankAll.setVisibility(View.GONE);
                prLoadRankAll.setVisibility(View.VISIBLE);
                SendPacketUtils.pokemonListRankAll();
            }
        });

        imAvatar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing to show until the user's info has filled the contact.
                if (contact == null) return;
                Intent i = new Intent(getActivity(), ViewPhotoActivity.class);
                // The avatar URL is handed over under the "path" extra.
                i.putExtra("path", contact.getUrlAvatar());
                startActivity(i);
            }
        });
        btnFollow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog stays up until followReceiver sees a reply for this userId.
                showProgressDialog(R.string.waiting);
                // fillData labels relType 0 as follow, so this case sends 1. Any other value sends
                // 0, which makes the button a toggle.
                if (contact.getRelType() == 0) {
                    SendPacketUtils.follow(userId, 1);
                } else {
                    SendPacketUtils.follow(userId, 0);
                }
            }
        });
        btnFreeMessage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), ChatActivity.class);
                // The chat is opened for the contact's own id.
                i.putExtra("userId", contact.getUserId());
                startActivity(i);
            }
        });
        fillData();
        return v;
    }

    /**
     * This is required by OnClickListener. Every button has its own listener, so nothing is routed
     * here.
     */
    @Override
    public void onClick(View v) {

    }

    /**
     * These are hooks from CusFragment, and this fragment does no work through them.
     */
    @Override
    public void start() {
    }

    @Override
    public void doWork(Object... params) {
    }

    @Override
    public void end(Object[] result) {
    }

    /**
     * Redraws the card from contact and does nothing while it is null. The own profile hides chat
     * and follow, and enables the team button only while no team is set. Another user's profile
     * shows the follow or unfollow label and shows the team only when one is set.
     */
    private void fillData() {
        if (contact != null) {
            Utils.loadAvatarContact(getActivity(), contact.getUrlAvatar(), imAvatar, Utils.genAvatarDefaultId(contact.getUserId()));
            // Appending an empty string turns the numeric score into text for setText.
            tvScore.setText(contact.getScore() + "");
            tvName.setText(contact.getName().toUpperCase());
            if (contact.getUserId() == Common.userId) {
                btnFreeMessage.setVisibility(View.GONE);
                btnFollow.setVisibility(View.GONE);
                if (contact.getTeamId() == 0) {
                    btnTeam.setEnabled(true);
                    tvTeam.setText(R.string.choose_team);
                } else {
                    btnTeam.setEnabled(false);
                    // teamNames is indexed directly by team id. For example, team id 2 shows
                    // teamNames[2] in upper case, so the array needs an entry at every id the
                    // server can return.
                    tvTeam.setText(Constant.teamNames[(int) contact.getTeamId()].toUpperCase());
                }
            } else {
                btnFreeMessage.setVisibility(View.VISIBLE);
                btnFollow.setVisibility(View.VISIBLE);
                if (contact.getRelType() == 0) {
                    btnFollow.setText(R.string.follow);
                } else {
                    btnFollow.setText(R.string.unfollow);
                }
                // When another user has no team, the whole button is hidden instead of offering a
                // choice.
                if (contact.getTeamId() == 0) {
                    btnTeam.setVisibility(View.GONE);
                } else {
                    btnTeam.setVisibility(View.VISIBLE);
                    btnTeam.setEnabled(false);
                    tvTeam.setText(Constant.teamNames[(int) contact.getTeamId()].toUpperCase());
                }
            }
        }
    }

    /**
     * These are kept as fields so that unregisterBroadcastReciever can pass the same instances
     * back.
     */
    private BroadcastReceiver getRankReceiver;
    private BroadcastReceiver updateInfoReceiver;
    private BroadcastReceiver getUserInfoReceiver;
    private BroadcastReceiver followReceiver;

    private void registerBroadcastReciever() {
        getRankReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Type 0 fills the all-players list and type 1 the nearby list. A missing extra
                // defaults to 0, and any other value is ignored.
                int type = intent.getIntExtra("type", 0);
                if (type == 0) {
                    btnLoadRankAll.setVisibility(View.VISIBLE);
                    prLoadRankAll.setVisibility(View.GONE);
                    vTitleRankAll.setVisibility(View.VISIBLE);
                    // The list of contacts arrives as a parcelable extra and is drawn in the order
                    // received.
                    List<Contact> contacts = intent.getParcelableArrayListExtra("contacts");
                    fillRankList(contacts, vListRankAll);
                } else if (type == 1) {
                    btnLoadRankNearby.setVisibility(View.VISIBLE);
                    prLoadingRankNearby.setVisibility(View.GONE);
                    vTitleRankNearby.setVisibility(View.VISIBLE);
                    List<Contact> contacts = intent.getParcelableArrayListExtra("contacts");
                    fillRankList(contacts, vListRankNearby);
                }
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(getRankReceiver,
                new IntentFilter(Notify.GET_RANK.getValue()));
        // Redraws from the contact already held, with no new fetch.
        updateInfoReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                fillData();
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateInfoReceiver,
                new IntentFilter(Notify.UPDATE_INFO.getValue()));
        getUserInfoReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // The default of 0 together with the userId > 0 check means a reply without the
                // extra never matches.
                long queueId = intent.getLongExtra("queueId", 0);
                // For example, a card for user 42 ignores a reply carrying queueId 7 and refreshes
                // only on queueId 42.
                if (queueId == userId && userId > 0) {
                    contact = ContactManager.getInstance().getContact(userId);
                    if (contact != null) {
                        fillData();
                    }
                }
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(getUserInfoReceiver,
                new IntentFilter(Notify.GET_USER_INFO.getValue()));
        followReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Any exception is printed and swallowed. If it is thrown before
                // dismissProgressDialog, the dialog stays up.
                try {
                    int relType = intent.getIntExtra("relType", 0);
                    long inUserId = intent.getLongExtra("userId", 0);
                    // Other open profile screens may get the same broadcast, so only replies for
                    // this user are applied.
                    if (userId == inUserId) {
                        dismissProgressDialog();
                        // Applying the new relType locally makes fillData flip the follow label.
                        contact.setRelType(relType);
                        fillData();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(followReceiver,
                new IntentFilter(Notify.FOLLOW.getValue()));
    }

    private void unregisterBroadcastReciever() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(getRankReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateInfoReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(getUserInfoReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(followReceiver);
    }

    /**
     * Clears the container first, so a repeat load replaces the rows instead of adding to them. It
     * then inflates one row per contact in the given order.
     */
    private void fillRankList(List<Contact> contacts, LinearLayout view) {
        view.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // This final loop variable shadows the contact field and is what each row's click listener
        // captures.
        for (final Contact contact : contacts) {
            View child = inflater.inflate(R.layout.row_rank, null);
            TextView tvPoker = child.findViewById(R.id.tv_poker);
            TextView tvScore = child.findViewById(R.id.tv_score);
            TextView tvRank = child.findViewById(R.id.tv_rank);
            View vPading = child.findViewById(R.id.v_pading);

            tvPoker.setText(contact.getName());
            tvScore.setText(contact.getScore() + "");
            tvRank.setText(contact.getRank() + "");
            // The signed-in user's row is highlighted and gets no click handler. Every other row
            // opens that user's info.
            if (contact.getUserId() == Common.userId) {
                tvPoker.setTextColor(getResources().getColor(R.color.app_color_light));
                tvScore.setTextColor(getResources().getColor(R.color.app_color_light));
                tvRank.setTextColor(getResources().getColor(R.color.app_color_light));
                // For example, a rank of 11 shows the v_pading view, while a rank of 10 leaves it
                // as the layout sets it.
                if (contact.getRank() > 10) {
                    vPading.setVisibility(View.VISIBLE);
                }
            } else {
                tvPoker.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Utils.viewInfo(getActivity(), contact.getUserId());
                    }
                });
            }

            view.addView(child);
        }
    }
}
