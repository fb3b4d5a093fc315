/*
 * Shows a user's profile header above a list of their posts, with more posts loaded as the list is
 * scrolled. onCreateView adds the header to the ListView, asks for the first page with a cursor of
 * 0 and, for another user, requests that user's info. The replies arrive as local broadcasts. The
 * post receivers rebuild the shared posts list from PostManager through getListPost, while the
 * info and follow receivers update contact and call fillData. isLoadMore and isLoadDone gate the
 * scroll listener, so only one page request is pending at a time and paging stops after an empty
 * page.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bralerex.activity.ChatActivity;
import com.bralerex.activity.ViewPhotoActivity;
import com.bralerex.adapter.PostAdapter;
import com.bralerex.common.Common;
import com.bralerex.common.Constant;
import com.bralerex.common.Notify;
import com.bralerex.common.SendPacketUtils;
import com.bralerex.common.Utils;
import com.bralerex.go.chat.R;
import com.bralerex.manager.ContactManager;
import com.bralerex.manager.PostManager;
import com.bralerex.model.Contact;
import com.bralerex.model.Post;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Profile header plus that user's posts, with paging on scroll. Here the receivers are registered
 * in onCreate and released in onDestroy, so a view made again does not register them twice.
 */
public class ProfileFragment extends CusFragment implements OnClickListener {
    private long userId;
    private TextView btnFreeMessage;
    private TextView btnFollow;
    private ImageView imAvatar;
    private TextView tvName;
    private TextView tvScore;
    /**
     * This is null until ContactManager holds the user, and it is replaced when a matching info
     * reply arrives.
     */
    private Contact contact;
    private PostAdapter adapter;
    private ListView lvPost;
    /**
     * The same list instance is kept for the fragment's life. getListPost clears and refills it
     * and hands it to the adapter.
     */
    private List<Post> posts = new ArrayList<Post>();
    /**
     * Set when a page request is sent and cleared by the next GET_LIST_POST reply. It keeps the
     * scroll listener from sending a second request.
     */
    private boolean isLoadMore = false;
    /**
     * Set once a reply carries no posts. Nothing in this class clears it, so paging stays off
     * afterwards.
     */
    private boolean isLoadDone = false;

    public static ProfileFragment newInstance(long userId) {
        ProfileFragment fragment = new ProfileFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("userId", userId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userId = getArguments().getLong("userId");
        contact = ContactManager.getInstance().getContact(userId);
        registerBroadcastReciever();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterBroadcastReciever();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_profile, null);
        lvPost = v.findViewById(R.id.lv_post);
        View headerView = inflater.inflate(R.layout.header_profile, null);
        btnFreeMessage = headerView.findViewById(R.id.btn_new_chat);
        btnFollow = headerView.findViewById(R.id.btn_follow);
        imAvatar = headerView.findViewById(R.id.im_avatar);
        tvName = headerView.findViewById(R.id.tv_pokemon_name);
        tvScore = headerView.findViewById(R.id.tv_score);
        // The header becomes list position 0, so the first post sits at position 1. It is added
        // before getListPost sets the adapter.
        lvPost.addHeaderView(headerView);
        imAvatar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing to show until the user's info has filled the contact.
                if (contact == null) return;
                Intent i = new Intent(getActivity(), ViewPhotoActivity.class);
                i.putExtra("path", contact.getUrlAvatar());
                startActivity(i);
            }
        });
        btnFollow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgressDialog(R.string.waiting);
                // fillData shows relType 0 as follow, so this case sends 1 and any other value
                // sends 0.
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
                i.putExtra("userId", contact.getUserId());
                startActivity(i);
            }
        });

        lvPost.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItem) {
                // A page is requested only when the list has scrolled past the header, the last
                // row is visible, no request is pending and paging is not done. For example, with
                // firstVisibleItem 5, visibleItemCount 7 and totalItem 12, 5 + 7 >= 12 is true and
                // a request is sent.
                if (firstVisibleItem > 0 && (firstVisibleItem + visibleItemCount >= totalItem) && !isLoadMore && !isLoadDone) {
                    // The flag is raised before the request so that further scroll events in the
                    // meantime send nothing.
                    isLoadMore = true;
                    if (posts != null && posts.size() > 1) {
                        // The getCreate value of the last entry is the paging cursor, and the lat
                        // and lng are the current values in Common.
                        SendPacketUtils.pokemonListProfilePost(posts.get(posts.size() - 1).getCreate(), Common.lat, Common.lng, userId);
                    }
                }
            }
        });

        // Asks for the first page with a cursor of 0 each time the view is built.
        SendPacketUtils.pokemonListProfilePost(0, Common.lat, Common.lng, userId);

        if (userId != Common.userId) {
            JSONArray userIds = new JSONArray();
            userIds.put(userId);
            SendPacketUtils.getUserInfo(userIds, Constant.purpose_user_info_for_viewing, userId);
        }

        // Shows the posts and contact already cached right away. The replies refresh them later.
        getListPost();
        fillData();
        return v;
    }

    @Override
    public void onClick(View v) {

    }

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
     * Same as the card in PokeFragment but without the team row. It does nothing while contact is
     * null.
     */
    private void fillData() {
        if (contact != null) {
            Utils.loadAvatarContact(getActivity(), contact.getUrlAvatar(), imAvatar, Utils.genAvatarDefaultId(contact.getUserId()));
            tvScore.setText(contact.getScore() + "");
            tvName.setText(contact.getName().toUpperCase());
            if (contact.getUserId() == Common.userId) {
                btnFreeMessage.setVisibility(View.GONE);
                btnFollow.setVisibility(View.GONE);
            } else {
                btnFreeMessage.setVisibility(View.VISIBLE);
                btnFollow.setVisibility(View.VISIBLE);
                if (contact.getRelType() == 0) {
                    btnFollow.setText(R.string.follow);
                } else {
                    btnFollow.setText(R.string.unfollow);
                }
            }
        }
    }

    /**
     * These are kept as fields so that the same instances can be unregistered in onDestroy.
     */
    private BroadcastReceiver updatePostReceiver;
    private BroadcastReceiver getListPostReceiver;
    private BroadcastReceiver updateInfoReceiver;
    private BroadcastReceiver getUserInfoReceiver;
    private BroadcastReceiver followReceiver;

    private void registerBroadcastReciever() {
        updatePostReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any post update rebuilds the whole list from PostManager.
                getListPost();
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updatePostReceiver,
                new IntentFilter(Notify.UPDATE_POST.getValue()));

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
                long queueId = intent.getLongExtra("queueId", 0);
                // The default of 0 together with the userId > 0 check means a reply without the
                // queueId extra never matches.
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
                try {
                    int relType = intent.getIntExtra("relType", 0);
                    long inUserId = intent.getLongExtra("userId", 0);
                    // Only follow replies for this profile are applied. The progress dialog shown
                    // by the follow button closes here.
                    if (userId == inUserId) {
                        dismissProgressDialog();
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

        getListPostReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the size of the reply is used. The posts themselves are read back from
                // PostManager in getListPost.
                ArrayList<Post> newPosts = intent.getParcelableArrayListExtra("posts");
                // The pending flag is cleared for both outcomes, so the next scroll to the end can
                // ask again unless paging is done.
                isLoadMore = false;
                if (newPosts.size() == 0) {
                    isLoadDone = true;
                } else {
                    getListPost();
                }
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(getListPostReceiver,
                new IntentFilter(Notify.GET_LIST_POST.getValue()));
    }

    private void unregisterBroadcastReciever() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updatePostReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateInfoReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(getUserInfoReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(followReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(getListPostReceiver);
    }

    /**
     * Builds the list with the temporary posts first, then this user's profile posts. For example,
     * five posts become six entries with the banner at index 2, and the old third post moves to
     * index 3. With two or fewer posts no banner is added.
     */
    private void getListPost() {
        List<Post> tmpPosts = PostManager.getInstance().getListTmpPost();
        List<Post> profilePosts = PostManager.getInstance().getListInProfile(userId);
        posts.clear();
        posts.addAll(tmpPosts);
        posts.addAll(profilePosts);
        // Insert a special entry (type 100) after the first two posts
        if (posts.size() > 2) {
            Post post = new Post();
            post.setType(Constant.post_type_banner);
            posts.add(2, post);
        }
        // The adapter is created once per list view. Later calls pass the same list instance.
        if (adapter == null || lvPost.getAdapter() == null) {
            adapter = new PostAdapter(getActivity(), posts);
            lvPost.setAdapter(adapter);
        } else {
            // Hands the refilled list to the existing adapter instead of making a new one.
            adapter.setPosts(posts);
        }
    }

}
