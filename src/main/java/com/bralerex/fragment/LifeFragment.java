/*
 * Shows a paged feed of posts under a header that opens the new-post screen. Pages are requested
 * through SendPacketUtils.pokemonListPost with a start value and Common.lat/lng. Results come back
 * as a GET_LIST_POST broadcast, and the list itself is rebuilt from PostManager rather than from
 * the broadcast's contents. The isLoadMore and isLoadDone flags, shared by the scroll listener,
 * the refresh handler and that receiver, allow only one page request at a time and stop paging
 * once an empty batch arrives. The receivers live from onCreate to onDestroy.
 */
package com.bralerex.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import com.bralerex.activity.PokemonNewPostActivity;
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

public class LifeFragment extends CusFragment implements View.OnClickListener {

    private PostAdapter adapter;
    private ListView lvPost;
    /**
     * vList holds the feed and tvNoResult replaces it when empty. vLoadMorePost is shown while a
     * further page is requested.
     */
    private View tvNoResult, vList, vLoadMorePost;
    private List<Post> posts = new ArrayList<>();
    /**
     * isLoadMore is true while a page request is outstanding. isLoadDone becomes true after an
     * empty batch and is reset only by refeshListPost.
     */
    private boolean isLoadMore = false, isLoadDone = false;
    private SwipeRefreshLayout swipeRefreshLayout;
    private BroadcastReceiver updatePostReceiver, updateInfoReceiver, uploadFileReceiver, getListPostReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        registerBroadcastReciever();

        // Asks for the first page with start 0 at the current location. This is sent from
        // onCreate, before any view exists.
        SendPacketUtils.pokemonListPost(0, Common.lat, Common.lng);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        unregisterBroadcastReciever();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_life, null);

        swipeRefreshLayout = view.findViewById(R.id.sr_post);

        lvPost = view.findViewById(R.id.lv_post);
        tvNoResult = view.findViewById(R.id.tv_no_result);
        vLoadMorePost = view.findViewById(R.id.v_load_more_post);
        vList = view.findViewById(R.id.v_list);

        View headerView = inflater.inflate(R.layout.header_list_post, null);
        ImageView imAvatar = headerView.findViewById(R.id.im_avatar);
        Contact myContact = ContactManager.getInstance().getContact(Common.userId);
        // The avatar is loaded only when ContactManager already knows the signed-in user.
        // Otherwise the header keeps its default image.
        if(myContact != null){
            Utils.loadAvatarContact(getActivity(), myContact.getUrlAvatar(), imAvatar);
        }

        lvPost.addHeaderView(headerView);
        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), PokemonNewPostActivity.class));
            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refeshListPost();
            }
        });

        lvPost.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItem) {
                // totalItem counts the header view too, so firstVisibleItem > 0 means the header
                // has scrolled off. For example, first 3, visible 5 and total 8 gives 8 >= 8,
                // which triggers a load.
                if (firstVisibleItem > 0 && firstVisibleItem + visibleItemCount >= totalItem) {
                    if (!isLoadMore && !isLoadDone) {
                        isLoadMore = true;
                        vLoadMorePost.setVisibility(View.VISIBLE);
                        // The next page starts from the create value of the last post shown. No
                        // request is sent unless posts holds more than one entry.
                        if (posts != null && posts.size() > 1) {
                            SendPacketUtils.pokemonListPost(posts.get(posts.size() - 1).getCreate(), Common.lat, Common.lng);
                        }
                    }
                }
            }
        });

        return view;
    }

    /**
     * Clears PostManager's main list and allows paging again, then asks for page 0. The list on
     * screen is rebuilt only when a non-empty batch or UPDATE_POST arrives.
     */
    public void refeshListPost() {
        PostManager.getInstance().clearAllMain();
        isLoadDone = false;

        SendPacketUtils.pokemonListPost(0, Common.lat, Common.lng);
    }

    @Override
    public void onClick(View v) {

    }

    private void registerBroadcastReciever() {
        updatePostReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                getListPost();
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updatePostReceiver, new IntentFilter(Notify.UPDATE_POST.getValue()));

        updateInfoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Redraws the rows from the current data without reloading. The check skips the
                // redraw until getListPost has created the adapter.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateInfoReceiver, new IntentFilter(Notify.UPDATE_INFO.getValue()));

        getListPostReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // This local list hides the posts field and is used only to test whether the batch
                // is empty.
                ArrayList<Post> posts = intent.getParcelableArrayListExtra("posts");
                // Every reply ends the pending load and both spinners, whether it came from
                // scrolling, pull-to-refresh or the first request.
                isLoadMore = false;
                vLoadMorePost.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);

                // An empty batch marks the end of the feed, so the scroll listener stops asking
                // for more.
                if (posts.size() == 0) {
                    isLoadDone = true;
                } else {
                    getListPost();
                }
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(getListPostReceiver, new IntentFilter(Notify.GET_LIST_POST.getValue()));

        uploadFileReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(uploadFileReceiver, new IntentFilter(Notify.UPLOAD_FILE.getValue()));
    }

    private void unregisterBroadcastReciever() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updatePostReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateInfoReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(uploadFileReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(getListPostReceiver);
    }

    private void getListPost() {
        List<Post> tmpPosts = PostManager.getInstance().getListTmpPost();
        List<Post> mainPosts = PostManager.getInstance().getListInMain();

        // posts is refilled in place: temporary posts first, then the main list. The same list
        // object stays with the adapter.
        posts.clear();
        posts.addAll(tmpPosts);
        posts.addAll(mainPosts);

        // Insert a placeholder entry of type 100 at the third position
        if (posts.size() > 2) {
            Post post = new Post();
            post.setType(Constant.post_type_banner);
            posts.add(2, post);
        }

        // The adapter is created once on the first call, and later calls pass the refilled list
        // through setPosts.
        if (adapter == null) {
            adapter = new PostAdapter(getActivity(), posts);
            lvPost.setAdapter(adapter);
        } else {
            adapter.setPosts(posts);
        }
        // With no posts, vList is hidden and tvNoResult shows in its place.
        if (posts.size() > 0) {
            vList.setVisibility(View.VISIBLE);
            tvNoResult.setVisibility(View.GONE);
        } else {
            vList.setVisibility(View.GONE);
            tvNoResult.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void start() {

    }

    @Override
    public void doWork(Object... params) {

    }

    @Override
    public void end(Object[] params) {

    }
}
