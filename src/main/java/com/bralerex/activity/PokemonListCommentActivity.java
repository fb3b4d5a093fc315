/*
 * Shows a post and its comments as one list and lets the user add a comment to it. The post id
 * comes from the launching intent, or from saved state when the intent has no extras, and the post
 * itself is looked up in PostManager. onCreate registers an UPDATE_COMMENT receiver and asks the
 * server for the comments. onResume, that receiver and sendComment all work on the shared comments
 * list, which is rebuilt from the post plus CommentManager's loaded and pending comments. While
 * the post is not known, the whole screen stays hidden.
 */
package com.bralerex.activity;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.bralerex.adapter.CommentAdapter;
import com.bralerex.common.Common;
import com.bralerex.common.DateTimeUtils;
import com.bralerex.common.Notify;
import com.bralerex.common.NotifySerivce;
import com.bralerex.common.SendPacketUtils;
import com.bralerex.common.Utils;
import com.bralerex.go.chat.R;
import com.bralerex.listener.ButtonChatListener;
import com.bralerex.listener.ICusKeyboard;
import com.bralerex.manager.CommentManager;
import com.bralerex.manager.PostManager;
import com.bralerex.model.Comment;
import com.bralerex.model.Post;
import com.bralerex.view.chat.CusEdittextChat;
import com.bralerex.view.chat.CusKeyboardController;
import com.bralerex.view.chat.CusKeyboardWidget;
import com.bralerex.view.chat.CusRelativeLayout;
import com.bralerex.view.dialog.ViewLocationDialog;

import java.util.ArrayList;
import java.util.List;

public class PokemonListCommentActivity extends CusAppCompatActivity implements ButtonChatListener, ICusKeyboard.ChangeListMessageSizeListener {

    private ListView lvComments;
    private CusEdittextChat etChat;
    private CusKeyboardWidget keyboardWidget;

    private View btnAttachSticker;
    private View btnAttachMore;
    private ImageView imSend;
    private View btnSend;

    private CusRelativeLayout rootView;

    /**
     * Id of the shown post, 0 when neither the intent nor saved state holds one; it is also used,
     * cast to int, as the id of the notification to cancel.
     */
    private long postId;
    private Post post;
    /**
     * Rebuilt in place by getListComment: row 0 is the post itself, then the loaded comments, then
     * the pending ones. The adapter is handed this same list.
     */
    private List<Comment> comments = new ArrayList<>();
    /**
     * Created lazily by the first getListComment call, so it stays null until a post is known.
     */
    private CommentAdapter adapter;

    private BroadcastReceiver updateCommentReceiver;

    private CusKeyboardController keyboardController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pokemon_list_comment);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            postId = bundle.getLong("postId", 0);
        } else {
            if (savedInstanceState != null) {
                postId = savedInstanceState.getLong("postId", 0);
            }
        }
        // May be null when the post has not reached PostManager yet; onResume then hides the
        // screen until an update for it arrives.
        post = PostManager.getInstance().getPost(postId);

        getSupportActionBar().setTitle(R.string.comments);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        imSend = findViewById(R.id.im_send);
        // Starts with the disabled send icon, to match btnSend, which stays disabled until the
        // field holds non-blank text.
        imSend.setImageResource(R.drawable.ic_chat_send_d);
        btnSend = findViewById(R.id.btn_send);
        btnAttachSticker = findViewById(R.id.btn_attach_sticker);
        btnAttachMore = findViewById(R.id.btn_attach_more);

        btnSend.setEnabled(false);
        btnSend.setVisibility(View.VISIBLE);
        // Only plain text can be sent here, so the sticker and attach buttons are hidden.
        btnAttachMore.setVisibility(View.GONE);
        btnAttachSticker.setVisibility(View.GONE);

        etChat = findViewById(R.id.et_chat);

        lvComments = findViewById(R.id.lv_message);

        rootView = findViewById(R.id.root_view);

        findViewById(R.id.v_chatbar_bottom).setBackgroundColor(Color.WHITE);

        keyboardWidget = findViewById(R.id.drawer);
        // This activity implements both ButtonChatListener and
        // ICusKeyboard.ChangeListMessageSizeListener, and is passed to the controller twice.
        keyboardController = new CusKeyboardController(this, rootView, keyboardWidget, this, this);

        etChat.setOnEditTextImeBackListener(new CusEdittextChat.CusEdittextChatListener() {
            @Override
            public void onImeBack() {
                // Closing the soft keyboard with back also hides the custom keyboard panel.
                keyboardController.hideCusKeyboardController();
            }
        });

        etChat.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Trimmed so that whitespace-only input keeps send disabled; for example "  "
                // trims to "" and gets the disabled icon.
                String text = etChat.getText().toString().trim();
                if (text != null && text.length() > 0) {
                    btnSend.setEnabled(true);
                    imSend.setImageResource(R.drawable.ic_chat_send);
                } else {
                    btnSend.setEnabled(false);
                    imSend.setImageResource(R.drawable.ic_chat_send_d);
                }
            }
        });
        // Any refreshed list arrives through the UPDATE_COMMENT receiver, so it is registered
        // before the request goes out.
        registerBroadcastReciever();
        // The post id goes in both of the first two arguments, as in sendComment, which sets a new
        // comment's post id and parent id to the post id.
        SendPacketUtils.pokemonListComment(postId, postId, 0);

        NotificationManager mNotificationManager =
                (NotificationManager) Common.context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes any notification whose id is this post id; the int cast keeps only the low 32
        // bits of the long.
        mNotificationManager.cancel((int) postId);
    }

    @Override
    public void onResume() {
        super.onResume();
        // With no post there is nothing to show, so the root view is hidden instead of building a
        // list.
        if (post == null) {
            rootView.setVisibility(View.GONE);
        } else {
            getListComment();
        }
    }

    @Override
    public void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        setIntent(newIntent);
        // A missing extra gives 0, which PostManager then looks up like any other id.
        postId = newIntent.getLongExtra("postId", 0);
        post = PostManager.getInstance().getPost(postId);
        // The new post's comments are asked for as in onCreate. A known post is not rebuilt here,
        // because onResume runs after onNewIntent and rebuilds the list.
        if (post == null) {
            rootView.setVisibility(View.GONE);
        }
        SendPacketUtils.pokemonListComment(postId, postId, 0);
        ((NotificationManager) Common.context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel((int) postId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver is unregistered only here, matching its registration in onCreate, so
        // updates also rebuild the list while the activity is paused.
        unregisterBroadcastReciever();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_list_comment, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                Utils.hideKeyboard(this);
                keyboardController.hideCusKeyboardController();
                // The system keyboard and the custom panel are both hidden before leaving.
                finish();
                break;
            case R.id.action_view_post_location:
                // With no post there is no location to show; the item is still consumed.
                if (post == null) return true;
                ViewLocationDialog dialog = ViewLocationDialog.newInstance(post.getLat(), post.getLng(),
                        post.getText(), post.getUserId());
                dialog.show(getSupportFragmentManager(), "fragment_manager");
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // A first back press only closes an open keyboard widget; the next one hides the keyboards
        // and leaves.
        if (keyboardWidget.isOpened()) {
            keyboardWidget.close();
        } else {
            Utils.hideKeyboard(this);
            keyboardController.hideCusKeyboardController();
            finish();
        }
    }

    /**
     * Builds a pending comment, known by a temporary id rather than a server comment id, and
     * stores it in CommentManager's pending list so that later rebuilds keep it. It then sends it,
     * appends it to the shown list and scrolls to the end. Uses post without a null check.
     */
    private void sendComment(String text) {
        long currentTime = System.currentTimeMillis();
        String datetime = DateTimeUtils.getStringDateTime(currentTime);

        Comment comment = new Comment();
        comment.setUserId(Common.userId);
        comment.setPostId(post.getPostId());
        comment.setParentId(post.getPostId());
        // getAndIncrement gives each new pending comment a different temporary id.
        comment.setTmpId(Common.msgId.getAndIncrement());
        comment.setText(text);
        comment.setCreate(currentTime);
        comment.setDatetime(datetime);
        comment.setShortDate(DateTimeUtils.getConversationShortDate(comment.getDatetime(), this));
        comment.setLat(Common.lat);
        comment.setLng(Common.lng);

        CommentManager.getInstance().addTmpComment(comment);
        SendPacketUtils.pokemonNewComment(comment, post.getUserId());
        // The comment is added here directly, so it shows before any rebuild; a rebuild would take
        // it from getListTmpComment instead.
        comments.add(comment);
        adapter.setComments(comments);

        // Scrolls to the last row, which is the comment just added.
        lvComments.setSelection(lvComments.getCount() - 1);
        // Counts the new comment at once, for example 5 becomes 6, and then tells other screens
        // through NotifySerivce.updatePost.
        post.setNumComment(post.getNumComment() + 1);
        NotifySerivce.updatePost();
    }

    @Override
    public void onButtonSendClick() {
        String text = etChat.getText().toString().trim();
        // Clearing the field fires the text watcher, which disables send again.
        etChat.setText("");
        sendComment(text);
    }

    /**
     * Does nothing, since the attach button is hidden on this screen.
     */
    @Override
    public void onButtonAttachClick() {

    }

    /**
     * Does nothing, since the sticker button is hidden on this screen.
     */
    @Override
    public void onButtonEmojiClick() {

    }

    @Override
    public void onChangeListMessageSize(int sizeListMessage) {

    }

    /**
     * Rebuilds comments from the post and CommentManager, then either creates the adapter or hands
     * it the new contents. Needs post to be non-null.
     */
    private void getListComment() {
        comments.clear();
        // The post is shown as the first row by copying it into a Comment whose comment id is the
        // post id.
        Comment firstComment = new Comment();
        firstComment.setCommentId(post.getPostId());
        firstComment.setPostId(post.getPostId());
        firstComment.setUserId(post.getUserId());
        firstComment.setText(post.getText());
        firstComment.setCreate(post.getCreate());
        firstComment.setDatetime(post.getDatetime());
        firstComment.setShortDate(post.getShortDate());
        firstComment.setLat(post.getLat());
        firstComment.setLng(post.getLng());

        firstComment.setType(post.getType());
        firstComment.setUrl(post.getUrl());
        firstComment.setWidth(post.getWidth());
        firstComment.setHeight(post.getHeight());
        firstComment.setPath(post.getPath());
        comments.add(firstComment);

        comments.addAll(CommentManager.getInstance().getListComment(post.getPostId()));
        comments.addAll(CommentManager.getInstance().getListTmpComment(post.getPostId()));
        // Only the first build sets the adapter and scrolls to the bottom. Later builds just swap
        // the data, and transcript mode then scrolls only if the list was already at the bottom.
        if (adapter == null) {
            adapter = new CommentAdapter(this, comments);
            // The list includes the post row, so with numComment 5 and 4 comments loaded the size
            // is 5 and load-more is still shown.
            adapter.setDisplayLoadMoreComment(comments.size() <= post.getNumComment());
            lvComments.setAdapter(adapter);
            lvComments.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
            lvComments.setSelection(lvComments.getCount() - 1);
        } else {
            adapter.setDisplayLoadMoreComment(comments.size() <= post.getNumComment());
            adapter.setComments(comments);
        }
    }

    private void registerBroadcastReciever() {
        updateCommentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Once the post is known, undoes the hiding done while it was not and rebuilds the
                // list; an update for another post leaves an unknown post's screen hidden.
                post = PostManager.getInstance().getPost(postId);
                if (post == null) return;
                rootView.setVisibility(View.VISIBLE);
                getListComment();
            }
        };
        // LocalBroadcastManager delivers only broadcasts sent within this app process with the
        // UPDATE_COMMENT action.
        LocalBroadcastManager.getInstance(this).registerReceiver(updateCommentReceiver,
                new IntentFilter(Notify.UPDATE_COMMENT.getValue()));
    }

    private void unregisterBroadcastReciever() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateCommentReceiver);
    }
}
