/*
 * Shows and sends the messages of one type-2 conversation, whose id comes from the fragment
 * arguments. onCreate registers three local broadcast receivers, and onDestroy removes them: one
 * appends incoming messages, one marks sent messages as delivered, and one reloads the list after
 * a cloud-message notice. onCreateView builds the views and the keyboard controller, then
 * getMessages loads the list on a worker thread and fillMessages binds it to the ListView.
 * fillMessages also creates the conversation row if missing, marks it seen, and requests a sync
 * once per key in Common.mapSyncedMessage. Every send, whether typed text or an attachment
 * callback, goes through sendMessage, then DataHandler into doWork and doSendMessage, then end
 * into doneSendMessage.
 */
package com.bralerex.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

import com.bralerex.activity.CusAppCompatActivity;
import com.bralerex.adapter.MessageAdapter;
import com.bralerex.common.BitmapUtils;
import com.bralerex.common.Common;
import com.bralerex.common.Constant;
import com.bralerex.common.DataHandler;
import com.bralerex.common.DateTimeUtils;
import com.bralerex.common.Notify;
import com.bralerex.common.NotifySerivce;
import com.bralerex.common.PrefUtils;
import com.bralerex.common.SendPacketUtils;
import com.bralerex.common.UploadFileToServer;
import com.bralerex.common.Utils;
import com.bralerex.go.chat.R;
import com.bralerex.listener.ButtonChatListener;
import com.bralerex.listener.ICusKeyboard;
import com.bralerex.manager.MessageManager;
import com.bralerex.model.Conversation;
import com.bralerex.model.Message;
import com.bralerex.service.Notification;
import com.bralerex.view.chat.CusEdittextChat;
import com.bralerex.view.chat.CusKeyboardController;
import com.bralerex.view.chat.CusKeyboardWidget;
import com.bralerex.view.chat.CusRelativeLayout;
import com.bralerex.view.dialog.ChatAttachDialog;
import com.selrador.TnAttachFragment;
import com.selrador.TnAttachListener;
import com.selrador.TnAttachUtils;
import com.selrador.TnStickerFragment;
import com.selrador.file.TnFile;
import com.selrador.gallery.TnPhoto;
import com.selrador.sticker.TnSticker;
import com.ralmeren.TnAttachTeamListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Chat screen for conversation type 2 with id publicChatId. An id of 0 selects the plain layout,
 * keyboard drawer and com.selrador attach/sticker fragments; any other id selects the team
 * variants, whose callbacks arrive through the *Team methods.
 */
public class PublicChatFragment extends CusFragment implements ButtonChatListener, ICusKeyboard.ChangeListMessageSizeListener, TnAttachListener, TnAttachTeamListener {

    /**
     * Action tag stored as params[0] by sendMessage; doWork and end compare params[0] against it
     * with equals before handling the call.
     */
    public static String ACTION_SEND_MSG = "send_msg";
    /**
     * Read from the arguments in onCreate. It is the conId that every receiver matches, and the id
     * passed to each Common.db, MessageManager and SendPacketUtils call, always paired with
     * conversation type 2.
     */
    private long publicChatId;
    private BroadcastReceiver newMsgReceiver;
    private BroadcastReceiver reportMsgSentReceiver;
    /**
     * Shared by the receivers, doneSendMessage and the adapter. getMessages swaps the reference on
     * a worker thread, and fillMessages then hands the new list to the adapter.
     */
    private List<Message> messages = new ArrayList<Message>();
    private ListView lvMessages;
    private MessageAdapter messageAdapter;
    private View btnAttachSticker;
    private View btnAttachMore;
    private CusKeyboardWidget keyboardWidget;
    private CusEdittextChat etChat;
    private View vNewMessage;
    private CusRelativeLayout rootView;
    private CusKeyboardController keyboardController;
    private View btnSend;
    private ImageView imSend;
    /**
     * Reloads the whole list when a cloud-message notice for this conversation arrives.
     */
    private BroadcastReceiver cloudMessageReceiver;


    /**
     * The id is stored under the key "publicChatId", the same key onCreate reads back, so the two
     * strings must stay equal.
     */
    public static PublicChatFragment newInstance(long publicChatId){
        PublicChatFragment f = new PublicChatFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("publicChatId", publicChatId);
        f.setArguments(bundle);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ADJUST_RESIZE makes the activity window shrink when the soft keyboard opens, so the
        // input row stays above the keyboard; the change applies to the whole host window.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        publicChatId = getArguments().getLong("publicChatId");
        // Only a launch intent carrying clickFromNotification=true clears the shared notification
        // flag; a missing extra defaults to false and leaves it untouched.
        boolean clickFromNotification = getActivity().getIntent().getBooleanExtra("clickFromNotification", false);
        if(clickFromNotification){
            Common.isNotificationVisiable =false;
        }
        // Registered in onCreate and removed in onDestroy, so the receivers stay active across
        // pause and resume, not just while the view is visible.
        registerBroadcastReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        if(publicChatId == 0) {
            view = inflater.inflate(R.layout.fragment_chat, null);
        }else{
            view = inflater.inflate(R.layout.fragment_chat_team, null);
        }
        // Order matters: initComponentView must run first because the controller receives rootView
        // and keyboardWidget, and getMessages comes last because fillMessages needs lvMessages.
        initComponentView(view);
        initListenerView();
        keyboardController = new CusKeyboardController((CusAppCompatActivity) getActivity(), rootView, keyboardWidget, this, this, publicChatId);
        getMessages();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterBroadcastReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        // While resumed, Common.currentChatId and currentChatType describe the chat on screen;
        // onPause resets both to 0 so that a paused screen no longer claims them.
        Common.currentChatId = publicChatId;
        Common.currentChatType = Constant.chat_public;
    }

    @Override
    public void onPause() {
        super.onPause();
        Common.currentChatId = 0;
        Common.currentChatType = 0;
    }

    /**
     * The first back press only closes an open keyboard drawer; the next one hides both keyboards
     * and finishes the host activity.
     */
    public void onBackPressed() {
        if(keyboardWidget != null && keyboardWidget.isOpened()){
            keyboardWidget.close();
        }else{
            Utils.hideKeyboard(this);
            keyboardController.hideCusKeyboardController();
            getActivity().finish();
        }
    }

    public void onHomePressed() {
        Utils.hideKeyboard(this);
        keyboardController.hideCusKeyboardController();
        getActivity().finish();
    }

    // FUNCTION ///
    private void initComponentView(View view) {
        vNewMessage = view.findViewById(R.id.v_new_msg);
        btnSend = view.findViewById(R.id.btn_send);
        imSend = view.findViewById(R.id.im_send);
        // The send icon starts in its disabled look; afterTextChanged switches it once the trimmed
        // text is non-empty.
        imSend.setImageResource(R.drawable.ic_chat_send_d);
        btnAttachSticker = view.findViewById(R.id.btn_attach_sticker);
        btnAttachMore = view.findViewById(R.id.btn_attach_more);
        etChat = view.findViewById(R.id.et_chat);
        lvMessages = view.findViewById(R.id.lv_message);
        rootView = view.findViewById(R.id.root_view);
        // Each layout variant uses its own drawer id, so the lookup must match the layout inflated
        // in onCreateView.
        if (publicChatId == 0) {
            keyboardWidget = view.findViewById(R.id.drawer);
        }else{
            keyboardWidget = view.findViewById(R.id.drawer_team);
        }
        // The attach and sticker fragments go through getFragmentManager into containers inside
        // this fragment's layout. The listener is registered with the library's static utils,
        // which is how the onAttach* or *Team callbacks reach this class.
        if(publicChatId == 0) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            // Fragment Other
            TnAttachFragment attachFragment = new TnAttachFragment();
            TnAttachUtils.registerTnAttachListener(this);
            ft.add(R.id.v_attach, attachFragment);
            // Fragment Sticker
            TnStickerFragment stickerFragment = new TnStickerFragment();
            ft.add(R.id.v_sticker, stickerFragment);
            ft.commit();
        }else{
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            // Fragment Other
            com.ralmeren.TnAttachFragment attachFragment = new com.ralmeren.TnAttachFragment();
            com.ralmeren.TnAttachUtils.registerTnAttachListener(this);
            ft.add(R.id.v_attach_team, attachFragment);
            // Fragment Sticker
            com.ralmeren.TnStickerFragment stickerFragment = new com.ralmeren.TnStickerFragment();
            ft.add(R.id.v_sticker_team, stickerFragment);
            ft.commit();
        }

    }

    private void initListenerView() {

        // Tapping the new-message banner hides it, then after a 100 ms post scrolls the list to
        // its end.
        vNewMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vNewMessage.setVisibility(View.GONE);
                vNewMessage.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        lvMessages.setSelection(lvMessages.getCount());
                    }
                }, 100);
            }
        });

        //CHANGE TEXT
        etChat.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The text is trimmed, so whitespace-only input counts as empty; for example "  hi
                // " becomes "hi", length 2, which shows the send button and hides attach-more.
                String text = etChat.getText().toString().trim();
                if(text != null && text.length() > 0){
                    btnSend.setVisibility(View.VISIBLE);
                    btnAttachMore.setVisibility(View.GONE);
                    btnSend.setEnabled(true);
                    imSend.setImageResource(R.drawable.ic_chat_send);
                }else{
                    btnSend.setVisibility(View.GONE);
                    btnAttachMore.setVisibility(View.VISIBLE);
                    btnSend.setEnabled(false);
                    imSend.setImageResource(R.drawable.ic_chat_send_d);
                }
            }
        });

        // A back press while the IME is up also hides the custom keyboard controller, so the two
        // do not stay open separately.
        etChat.setOnEditTextImeBackListener(new CusEdittextChat.CusEdittextChatListener() {
            @Override
            public void onImeBack() {
                keyboardController.hideCusKeyboardController();
            }
        });
        btnAttachMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Attach-more opens ChatAttachDialog with null as its second argument.
                new ChatAttachDialog(getActivity(), null).show();
            }
        });
    }

    private void registerBroadcastReceiver() {
        // Accepts only a message whose conId equals publicChatId and whose conType is 2. Each
        // accepted message is appended and the whole list is rebound through fillMessages, which
        // also marks the conversation seen again.
        newMsgReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Message message = intent.getParcelableExtra("message");
                if(message != null && message.getConId() == publicChatId && message.getConType() == 2){
                    if(messages!=null){
                        messages.add(message);
                        fillMessages();
                    }
                }
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(newMsgReceiver, new IntentFilter(Notify.UPDATE_MESSAGE.getValue()));
        reportMsgSentReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Missing extras default to 0, so a broadcast without conType never matches, since
                // the test needs conType 2.
                long conId = intent.getLongExtra("conId", 0);
                int conType = intent.getIntExtra("conType", 0);
                if(conId == publicChatId && conType == 2){
                    long msgId = intent.getLongExtra("msgId", 0);
                    long created = intent.getLongExtra("created", 0);
                    // The msgId matches the id given out in doSendMessage; a match gets status 2
                    // and the created time from the broadcast, and the adapter is refreshed once
                    // per matching message.
                    for(Message message : messages){
                        if(message.getMsgId() == msgId){
                            message.setStatus(2);
                            message.setCreate(created);
                            messageAdapter.setMessages(messages);
                        }
                    }
                }
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(reportMsgSentReceiver, new IntentFilter(Notify.REPORT_MSG_SENT.getValue()));

        cloudMessageReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                long conId = intent.getLongExtra("conId", 0);
                int conType = intent.getIntExtra("conType", 0);
                // A matching notice dismisses any progress dialog and reloads the list from
                // MessageManager through getMessages.
                if (publicChatId == conId && 2 == conType) {
                    dismissProgressDialog();
                    getMessages();
                }
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(cloudMessageReceiver, new IntentFilter(Notify.CLOUD_MESSAGE.getValue()));
    }

    /**
     * Undoes the three registrations made in registerBroadcastReceiver; all three fields are set
     * in onCreate before this can run.
     */
    private void unregisterBroadcastReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(newMsgReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(reportMsgSentReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(cloudMessageReceiver);
    }

    /// --- HANDLER --- ////

    private void getMessages() {
        // Loading runs off the UI thread and replaces the messages reference. fillMessages is
        // posted back to the UI thread because it touches the ListView, and runs only while this
        // fragment is still added: the user may leave before the thread ends.
        final Activity activity = getActivity();
        // The Activity is captured on the UI thread before the thread starts, so the worker does
        // not call getActivity after the fragment may have been detached.
        new Thread(new Runnable() {
            @Override
            public void run() {
                messages = MessageManager.getInstance().getListMessage(publicChatId);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isAdded()) fillMessages();
                    }
                });
            }
        }).start();
    }

    private void fillMessages() {

        // Ensures a type-2 conversation row exists, creating one with the public_chat string as
        // its text if the lookup returns null.
        Conversation conversation = Common.db.getConversation(publicChatId, 2);
        if(conversation == null){
            long currentTime = System.currentTimeMillis();
            conversation = new Conversation();
            conversation.setConId(publicChatId);
            conversation.setText(getString(R.string.public_chat));
            conversation.setType(2);
            conversation.setStatus(0);
            conversation.setDatetime(DateTimeUtils.getStringDateTime(currentTime));
            conversation.setModified(0);
            conversation.setUnread(0);
            conversation.setStatus(2);
            Common.db.insertConversation(conversation);
        }
        // The key is "2_" plus the id, for example "2_15" for id 15. The first fill for a key
        // clears MessageManager's cache for the id, narrowed to int for that call, and requests a
        // nearby sync from the conversation's last sync time within Common.radius; later fills
        // skip all of this.
        if(conversation!=null && !Common.mapSyncedMessage.containsKey("2_"+publicChatId)){
            Common.mapSyncedMessage.put("2_"+publicChatId, publicChatId);
            MessageManager.getInstance().clearAllByPublicChatId((int)publicChatId);
            SendPacketUtils.syncMessageNearby(publicChatId, 2, conversation.getLastSync(), Common.radius);
            if(messages != null && messages.size()==0){
            }
        }
        if(conversation!=null){
            // Runs on every fill, including each incoming message while the screen is open, so the
            // conversation stays marked seen and the public-chat notification cleared.
            Common.db.updateConversationSeenAll(conversation);
            NotifySerivce.updateConversation(publicChatId, 2);
            Notification.clearNotificationPublicChat();
        }
        // The adapter is created once; TRANSCRIPT_MODE_ALWAYS_SCROLL keeps the list pinned to the
        // bottom as data changes, and later fills only swap its list.
        if(messageAdapter == null){
            messageAdapter = new MessageAdapter(getActivity(), messages);
            lvMessages.setAdapter(messageAdapter);
            lvMessages.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        }else{
            messageAdapter.setMessages(messages);
        }
        // Selects the last row; with 10 rows this is index 9, and with an empty list it is -1.
        lvMessages.setSelection(lvMessages.getCount()-1);

    }

    @Override
    public void onButtonSendClick() {
        // The trimmed text is captured before the field is cleared; clearing it fires
        // afterTextChanged, which puts the send button back into its hidden, disabled state.
        String text = etChat.getText().toString().trim();
        etChat.setText("");
        sendMessage(Constant.type_msg_text_sent, text, null, 0, 0, 0, 0);
    }

    @Override
    public void onButtonAttachClick() {
    }

    @Override
    public void onButtonEmojiClick() {
    }

    @Override
    public void onAttachPhoto(List<TnPhoto> list) {
        // Each photo is compressed into a temporary file and sent with that file's pixel size. An
        // exception on one photo is printed and the loop goes on to the next.
        for(TnPhoto photo : list){
            try {
                String tmpPath = BitmapUtils.compressAndStoreTmpBitmap(getActivity(), photo.getPath());
                // Get width & height
                BitmapFactory.Options options = new BitmapFactory.Options();
                // inJustDecodeBounds reads only the image header, filling outWidth and outHeight
                // without allocating the pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(tmpPath, options);
                sendMessage(Constant.type_msg_photo_sent, photo.getName(), tmpPath, 0, 0, options.outWidth, options.outHeight);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onAttachLocation(String address, double latitude, double longitude) {
        Utils.log("onAttachLocationTeam: address="+address+", lat="+latitude+", lng="+longitude);
        // Sent only when the address is non-null and a position is set (not 0,0); otherwise the
        // call does nothing beyond the log line.
        if(address != null && (latitude != 0 || longitude != 0)){
            sendMessage(Constant.type_msg_location_sent, address, null, latitude, longitude, 0, 0);
        }
    }

    @Override
    public void onAttachFile(TnFile file) {
        // A file of type 4 takes the photo route, compressed and sent as a photo message with its
        // size; any other type is sent as a file message with its original path and zero size.
        if(file.getType() == 4){
            try {
                String tmpPath = BitmapUtils.compressAndStoreTmpBitmap(getActivity(), file.getPath());
                // Get width & height
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(tmpPath, options);
                sendMessage(Constant.type_msg_photo_sent, file.getName(), tmpPath, 0, 0, options.outWidth, options.outHeight);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                sendMessage(Constant.type_msg_file_sent, file.getName(), file.getPath(), 0, 0, 0, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Audio attachments are accepted but not sent.
     */
    @Override
    public void onAttachAudio(TnFile file) {

    }

    @Override
    public void onAttachSticker(TnSticker sticker) {
        try {
            // For stickers the message text is the localized sticker string, the path argument
            // carries the sticker URL, and the size comes from the sticker itself.
            sendMessage(Constant.type_msg_sticker_sent, Common.context.getString(R.string.sticker), sticker.getUrl(), 0, 0, sticker.getWidth(), sticker.getHeight());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    ///---------------- TEAM -----------------//
    @Override
    public void onAttachPhotoTeam(List<TnPhoto> list) {
        // Same handling as onAttachPhoto, for callbacks from the team attach fragment.
        for(TnPhoto photo : list){
            try {
                String tmpPath = BitmapUtils.compressAndStoreTmpBitmap(getActivity(), photo.getPath());
                // Get width & height
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(tmpPath, options);
                sendMessage(Constant.type_msg_photo_sent, photo.getName(), tmpPath, 0, 0, options.outWidth, options.outHeight);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onAttachLocationTeam(String address, double latitude, double longitude) {
        Utils.log("onAttachLocationTeam: address="+address+", lat="+latitude+", lng="+longitude);
        // Same rule as onAttachLocation: sent only with a non-null address and a position other
        // than 0,0.
        if(address != null && (latitude != 0 || longitude != 0)){
            sendMessage(Constant.type_msg_location_sent, address, null, latitude, longitude, 0, 0);
        }
    }

    @Override
    public void onAttachFileTeam(TnFile file) {
        // Same split as onAttachFile: type 4 goes out as a compressed photo, anything else as a
        // file.
        if(file.getType() == 4){
            try {
                String tmpPath = BitmapUtils.compressAndStoreTmpBitmap(getActivity(), file.getPath());
                // Get width & height
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(tmpPath, options);
                sendMessage(Constant.type_msg_photo_sent, file.getName(), tmpPath, 0, 0, options.outWidth, options.outHeight);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                sendMessage(Constant.type_msg_file_sent, file.getName(), file.getPath(), 0, 0, 0, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Audio from the team fragment is accepted but not sent, as in onAttachAudio.
     */
    @Override
    public void onAttachAudioTeam(TnFile file) {

    }

    @Override
    public void onAttachStickerTeam(TnSticker sticker) {
        try {
            sendMessage(Constant.type_msg_sticker_sent, Common.context.getString(R.string.sticker), sticker.getUrl(), 0, 0, sticker.getWidth(), sticker.getHeight());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called by the keyboard controller with the new list height in pixels, so the message list
     * resizes as the custom keyboard opens and closes.
     */
    @Override
    public void onChangeListMessageSize(int sizeListMessage) {
        ViewGroup.LayoutParams params = lvMessages.getLayoutParams();
        params.height = sizeListMessage;
        lvMessages.setLayoutParams(params);
    }

    /**
     * doWork reads the array by position, so the order action, type, text, path, lat, lng, width,
     * height must match the casts there. The primitives are autoboxed to Integer and Double, which
     * are exactly the types doWork casts to.
     */
    private void sendMessage(int msgType, String text, String path, double lat, double lng, int width, int height){
        Object[] params = new Object[]{ACTION_SEND_MSG, msgType, text, path, lat, lng, width, height};
        DataHandler dataHandler = new DataHandler(getActivity(), this);
        dataHandler.execute(params);
    }

    /**
     * Builds and stores the outgoing message and updates its conversation, then sends it by type
     * and returns it for end to display.
     */
    private Message doSendMessage(int msgType, final String text, String path, double lat, double lng, int width, int height) {
        // getAndIncrement returns the current counter value and advances it; for example, a
        // counter at 41 gives msgId 41 and leaves 42. reportMsgSentReceiver later matches this
        // same id.
        final long msgId = Common.msgId.getAndIncrement();
        final long currentTime = System.currentTimeMillis();
        final String datetime = DateTimeUtils.getStringDateTime(currentTime);
        boolean isInsert = false;
        Conversation conversation = Common.db.getConversation(publicChatId, 2);
        // Upsert: a missing conversation is inserted, an existing one updated, and either way it
        // gets the new message as its last-message preview with unread 0.
        if (conversation == null) {
            conversation = new Conversation();
            isInsert = true;
        }
        conversation.setConId(publicChatId);
        conversation.setText(text);
        conversation.setLastMsgType(msgType);
        conversation.setType(2);
        conversation.setStatus(0);
        conversation.setLastSenderId(Common.userId);
        conversation.setDatetime(datetime);
        conversation.setModified(currentTime);
        conversation.setUnread(0);
        conversation.setLastMsgId(msgId);
        if(isInsert){
            Common.db.insertConversation(conversation);
        }else{
            Common.db.updateConversation(conversation);
        }

        Message message = new Message(Common.userId, publicChatId, Common.userId);
        message.setMsgId(msgId);
        message.setText(text);
        message.setCreate(currentTime);
        message.setDatetime(datetime);
        message.setShortDate(DateTimeUtils.getHourMinuteTime(currentTime));
        // Status 0 stays until a REPORT_MSG_SENT broadcast with this msgId sets it to 2.
        message.setStatus(0);
        message.setMsgType(msgType);
        message.setConType(2);
        message.setModified(currentTime);
        message.setLat(lat);
        message.setLng(lng);
        message.setPath(path);
        // For stickers the path argument holds the sticker URL, so it is stored as the url as
        // well.
        if(msgType == Constant.type_msg_sticker_sent){
            message.setUrl(path);
        }
        message.setWidth(width);
        message.setHeight(height);
        message.setConId(publicChatId);
        MessageManager.getInstance().addMessage(message);

        // Text, sticker and location messages go out as packets with conversation type 2, photos
        // and files go through an upload, and any other type is only stored locally.
        if (msgType == Constant.type_msg_text_sent) {
            SendPacketUtils.sendTextMessage(publicChatId, message.getMsgId(), text, 2);
        } else if(msgType == Constant.type_msg_sticker_sent){
            SendPacketUtils.sendSticker(publicChatId, message.getMsgId(), text, 2, path, width, height);
        } else if(msgType == Constant.type_msg_location_sent){
            SendPacketUtils.sendLocationMessage(publicChatId, message.getMsgId(), text, 2, lat, lng);
        } else if(msgType == Constant.type_msg_photo_sent || msgType == Constant.type_msg_file_sent) {
            // Images and files are uploaded; upload type 1 is an image, 2 a file
            int uploadType = UploadFileToServer.TYPE_UPLOAD_PHOTO;
            if(message.getMsgType() == Constant.type_msg_file_sent){
                uploadType = UploadFileToServer.TYPE_UPLOAD_FILE;
            }
            UploadFileToServer uploadFileToServer = new UploadFileToServer(msgId, path, uploadType);
            uploadFileToServer.startUploadForChatting(message);
        }
        return message;
    }

    /**
     * Requires that fillMessages has already created messageAdapter; the message is appended to
     * the list the adapter shows.
     */
    private void doneSendMessage(Message message){
        messages.add(message);
        messageAdapter.notifyDataSetChanged();
    }

    /// --- OVERRIDE DATAHANDLER --- ///

    @Override
    public void doWork(Object... params) {

        // params[1] is overwritten with the built Message so that the same array carries the
        // result on to end.
        String action = (String) params[0];
        if (action.equals(ACTION_SEND_MSG)) {
            params[1] = doSendMessage((Integer) params[1], (String) params[2], (String) params[3], (Double) params[4], (Double) params[5], (Integer) params[6], (Integer) params[7]);
        }
    }

    @Override
    public void end(Object[] params) {
        // end relies on doWork having already replaced params[1] with the Message for the same
        // action.
        String action = (String) params[0];
        if (action.equals(ACTION_SEND_MSG)) {
            doneSendMessage((Message) params[1]);
        }
    }

}
