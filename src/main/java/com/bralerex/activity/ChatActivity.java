package com.bralerex.activity;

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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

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
import com.bralerex.manager.ContactManager;
import com.bralerex.model.Contact;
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

import java.util.ArrayList;
import java.util.List;

public class ChatActivity extends CusAppCompatActivity implements
        ButtonChatListener, ICusKeyboard.ChangeListMessageSizeListener, TnAttachListener {
    public static String ACTION_SEND_MSG = "send_msg";

    private List<Message> messages = new ArrayList<>();
    private long mUserId;
    private Contact mContact;
    private MessageAdapter messageAdapter;
    private CusKeyboardController keyboardController;
    private CusRelativeLayout rootView;
    private CusKeyboardWidget keyboardWidget;

    private CusEdittextChat etChat;
    private View btnAttachMore, btnSend, btnAttachSticker;
    private ImageView imSend;
    private ListView lvMessages;
    private View vNewMessage;
    private BroadcastReceiver newMsgReceiver, reportMsgSentReceiver,
            reportMsgDiliveryReceiver, cloudMessageReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Defaults to 0 when the intent carries no "userId" extra.
        mUserId = getIntent().getLongExtra("userId", 0);
        boolean fromNotification = getIntent().getBooleanExtra("clickFromNotification", false);
        if(fromNotification) {
            Common.isNotificationVisiable = false;
        }

        initComponentView();
        initListenerView();
        registerBroadcastReceiver();

        // This must run after initComponentView(), which looks up rootView and keyboardWidget.
        keyboardController = new CusKeyboardController(this,
                rootView, keyboardWidget, this, this);

        getContactInfo();
        getMessages();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterBroadcastReceiver();
        // On leaving, everything in this chat is reported as seen.
        SendPacketUtils.seenMessage(mUserId, Constant.chat_private);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks this chat as the one on screen while resumed. onPause() resets it to 0.
        Common.currentChatId = mUserId;
        Common.currentChatType = Constant.chat_private;
    }

    @Override
    public void onPause() {
        super.onPause();
        Common.currentChatId = 0;
        Common.currentChatType = 0;
    }

    @Override
    public void onBackPressed() {
        // The first back press only closes the attach or sticker panel; a second one leaves.
        if(keyboardWidget.isOpened()) {
            keyboardWidget.close();
        } else {
            Utils.hideKeyboard(this);
            keyboardController.hideCusKeyboardController();
            finish();
        }
    }

    private void initComponentView() {
        vNewMessage = findViewById(R.id.v_new_msg);

        btnSend = findViewById(R.id.btn_send);
        imSend = findViewById(R.id.im_send);
        imSend.setImageResource(R.drawable.ic_chat_send_d);

        btnAttachSticker = findViewById(R.id.btn_attach_sticker);

        btnAttachMore = findViewById(R.id.btn_attach_more);
        etChat = findViewById(R.id.et_chat);
        lvMessages = findViewById(R.id.lv_message);

        rootView = findViewById(R.id.root_view);
        keyboardWidget = findViewById(R.id.drawer);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        TnAttachFragment attachFragment = new TnAttachFragment();
        // Registers this activity so the attach callbacks (onAttachPhoto and the others) arrive
        // here.
        TnAttachUtils.registerTnAttachListener(this);
        fragmentTransaction.add(R.id.v_attach, attachFragment);

        TnStickerFragment stickerFragment = new TnStickerFragment();
        fragmentTransaction.add(R.id.v_sticker, stickerFragment);

        fragmentTransaction.commit();
    }

    private void initListenerView() {
        vNewMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vNewMessage.setVisibility(View.GONE);
                // The short delay lets the hidden banner's layout change settle before jumping to
                // the last row.
                vNewMessage.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        lvMessages.setSelection(lvMessages.getCount());
                    }
                }, 100);
            }
        });

        etChat.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Because of the trim, whitespace-only input counts as empty and keeps the send
                // button hidden and disabled.
                String text = etChat.getText().toString().trim();
                if(text != null && text.length() > 0) {
                    btnSend.setVisibility(View.VISIBLE);
                    btnAttachMore.setVisibility(View.GONE);
                    btnSend.setEnabled(true);
                    imSend.setImageResource(R.drawable.ic_chat_send);
                } else {
                    btnSend.setVisibility(View.GONE);
                    btnAttachMore.setVisibility(View.VISIBLE);
                    btnSend.setEnabled(false);
                    imSend.setImageResource(R.drawable.ic_chat_send_d);
                }
            }
        });

        etChat.setOnEditTextImeBackListener(new CusEdittextChat.CusEdittextChatListener() {

            @Override
            public void onImeBack() {
                keyboardController.hideCusKeyboardController();
            }
        });

        btnAttachMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatAttachDialog chatAttachDialog = new ChatAttachDialog(ChatActivity.this, null);
                chatAttachDialog.show();
            }
        });
    }

    private void registerBroadcastReceiver() {
        newMsgReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Message message = intent.getParcelableExtra("message");
                // Only messages for this one-to-one chat (type 0) are appended; messages for other
                // chats are ignored.
                if(message != null && message.getConId() == mUserId
                        && message.getConType() == Constant.chat_private && messages != null) {
                    messages.add(message);
                    fillMessages();
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(newMsgReceiver,
                new IntentFilter(Notify.UPDATE_MESSAGE.getValue()));

        reportMsgSentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                long chatId = intent.getLongExtra("conId", 0);
                int chatType = intent.getIntExtra("conType", 0);
                if(chatId == mUserId && chatType == Constant.chat_private) {
                    long msgId = intent.getLongExtra("msgId", 0);
                    long msgCreate = intent.getLongExtra("created", 0);

                    for(Message message : messages) {
                        // Only status 0, set when the message is built, moves to 1. A message
                        // already marked delivered (2) is never moved back.
                        if(message.getMsgId() == msgId && message.getStatus() == Constant.status_msg_sending) {
                            message.setStatus(Constant.status_msg_sent);
                            // Replacing the local create time with the reported one matters
                            // because the delivery receiver compares create times against the
                            // reported delivered time.
                            message.setCreate(msgCreate);
                            messageAdapter.setMessages(messages);
                        }
                    }
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(reportMsgSentReceiver,
                new IntentFilter(Notify.REPORT_MSG_SENT.getValue()));

        reportMsgDiliveryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                long chatId = intent.getLongExtra("conId", 0);
                int chatType = intent.getIntExtra("conType", 0);
                if(chatId == mUserId && chatType == Constant.chat_private) {
                    long deliveredTime = intent.getLongExtra("lastCreatedMsgDelivered", 0);

                    for(Message message : messages) {
                        if(message.getSenderId() == Common.userId) {
                            // Marks every own message created at or before the reported time as
                            // delivered. For example, with deliveredTime 1000, a message created
                            // at 900 with status 1 becomes 2, and one created at 1100 is left
                            // alone.
                            if(message.getCreate() <= deliveredTime && message.getStatus() < Constant.status_msg_delivery) {
                                message.setStatus(Constant.status_msg_delivery);
                                messageAdapter.setMessages(messages);
                            }
                        }
                    }
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(reportMsgDiliveryReceiver,
                new IntentFilter(Notify.REPORT_MSG_DILIVERY.getValue()));

        cloudMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                long conId = intent.getLongExtra("conId", 0);
                int conType = intent.getIntExtra("conType", 0);
                if(mUserId == conId && conType == Constant.chat_private) {
                    // The sync reply ends the progress dialog started in fillMessages() and
                    // reloads the list from the database.
                    dissmissProgressDialog();
                    getMessages();
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(cloudMessageReceiver,
                new IntentFilter(Notify.CLOUD_MESSAGE.getValue()));
    }

    private void unregisterBroadcastReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(newMsgReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(reportMsgSentReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(reportMsgDiliveryReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(cloudMessageReceiver);
    }

    private void getContactInfo() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                mContact = ContactManager.getInstance().getContact(mUserId);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fillContactInfo();
                    }
                });
            }
        }).start();
    }

    private void fillContactInfo() {
        if(mContact != null) {
            getSupportActionBar().setTitle(mContact.getName());
            getSupportActionBar().setSubtitle(R.string.online);
        }
    }

    private void getMessages() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Replaces the list reference rather than filling it. The adapter receives the new
                // list through fillMessages() on the UI thread.
                messages = Common.db.getListMessage(mUserId, Constant.chat_private);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fillMessages();
                    }
                });
            }
        }).start();
    }

    private void fillMessages() {
        Conversation conversation = Common.db.getConversation(mUserId, Constant.chat_private);
        if(conversation != null) {
            // Sync each conversation with the server only once per session
            if(!Common.mapSyncedMessage.containsKey("0_" + mUserId)) {
                Common.mapSyncedMessage.put("0_" + mUserId, mUserId);

                SendPacketUtils.syncMessage(mUserId, Constant.chat_private, conversation.getLastSync());
                // The blocking dialog appears only when there is nothing local to show.
                // cloudMessageReceiver dismisses it when the sync reply arrives.
                if(messages == null || messages.size() == 0) {
                    showProgressDialog(R.string.sync_message);
                }
            }
        }

        // Clears the unread count locally, tells other listeners and the server, then redraws the
        // notification if one is showing.
        if(conversation != null && conversation.getUnread() > 0) {
            Common.db.updateConversationSeenAll(conversation);
            NotifySerivce.updateConversation(mUserId, Constant.chat_private);
            SendPacketUtils.seenMessage(mUserId, Constant.chat_private);

            if(Common.isNotificationVisiable)
                Notification.showNotification();
        }

        if(messageAdapter == null) {
            messageAdapter = new MessageAdapter(this, messages);
            lvMessages.setAdapter(messageAdapter);
            // ALWAYS_SCROLL keeps the list pinned to the bottom as messages are added.
            lvMessages.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        } else {
            messageAdapter.setMessages(messages);
        }
        lvMessages.setSelection(lvMessages.getCount() - 1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_chat, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                Utils.hideKeyboard(this);
                keyboardController.hideCusKeyboardController();
                finish();
                break;
            case R.id.action_call:

                break;
            case R.id.action_view_info:
                Contact contact = ContactManager.getInstance().getContact(mUserId);
                if(contact != null)
                    Utils.viewInfo(this, contact.getUserId());
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onButtonSendClick() {
        String text = etChat.getText().toString().trim();
        // The field is cleared before sending; the trimmed copy is what goes out.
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
    public void onAttachPhoto(List<TnPhoto> photos) {
        for(TnPhoto photo : photos) {
            try {
                String path = BitmapUtils.compressAndStoreTmpBitmap(this, photo.getPath());
                BitmapFactory.Options opt = new BitmapFactory.Options();
                // This reads only the width and height from the compressed file, without decoding
                // pixels.
                opt.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, opt);
                sendMessage(Constant.type_msg_photo_sent, photo.getName(), path, 0, 0, opt.outWidth, opt.outHeight);
            } catch (Exception e) {
                // A failure skips only this photo; the loop continues with the rest.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onAttachLocation(String address, double latitue, double longitude) {
        Utils.log("onAttachLocation: address=" + address + ", lat=" + latitue + ", lng=" + longitude);
        if(address != null && (latitue != 0 || longitude != 0)) {
            sendMessage(Constant.type_msg_location_sent, address, null, latitue, longitude, 0, 0);
        }
    }

    @Override
    public void onAttachFile(TnFile file) {
        // Files of type 4 take the photo path (compressed and sent as type 6); everything else is
        // sent as type 12 with its original path.
        if(file.getType() == 4) {
            try {
                String path = BitmapUtils.compressAndStoreTmpBitmap(this, file.getPath());
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, opt);
                sendMessage(Constant.type_msg_photo_sent, file.getName(), path, 0, 0, opt.outWidth, opt.outHeight);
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

    @Override
    public void onAttachAudio(TnFile file) {

    }

    @Override
    public void onAttachSticker(TnSticker sticker) {
        try {
            sendMessage(Constant.type_msg_sticker_sent, Common.context.getString(R.string.sticker),
                    sticker.getUrl(), 0, 0, sticker.getWidth(), sticker.getHeight());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onChangeListMessageSize(int sizeListMessage) {
        ViewGroup.LayoutParams params = lvMessages.getLayoutParams();
        // The height is in pixels, as reported by the keyboard controller.
        params.height = sizeListMessage;
        lvMessages.setLayoutParams(params);
    }

    private void sendMessage(int msgType, String text, String filePath,
                             double lat, double lng, int width, int height) {
        // The order here is fixed: doWork() unpacks by index 1 to 7 and casts to Integer, String,
        // String, Double, Double, Integer, Integer. Changing a parameter's type or position breaks
        // those casts.
        Object[] paramTasks = new Object[]{ACTION_SEND_MSG, msgType, text, filePath,
                lat, lng, width, height};
        DataHandler task = new DataHandler(this, this);
        task.execute(paramTasks);
    }

    private Message doSendMessage(int msgType, String text, String filePath,
                            double lat, double lng, int width, int height) {
        // The id comes from a shared counter, so each sent message gets a distinct msgId. The sent
        // report later matches it by this id.
        long msgId = Common.msgId.getAndIncrement();
        // One timestamp is used for both the conversation and the message, so their times agree.
        long now = System.currentTimeMillis();
        String stringDateTime = DateTimeUtils.getStringDateTime(now);
        boolean insertConversation = false;
        Conversation conversation = Common.db.getConversation(mUserId, Constant.chat_private);
        if(conversation == null) {
            conversation = new Conversation();
            insertConversation = true;
        }
        conversation.setConId(mUserId);
        conversation.setText(text);
        conversation.setLastMsgType(msgType);
        conversation.setType(Constant.chat_private);
        conversation.setStatus(0);
        conversation.setLastSenderId(Common.userId);
        conversation.setDatetime(stringDateTime);
        conversation.setModified(now);
        // Unread is reset because the newest message is our own.
        conversation.setUnread(0);
        conversation.setLastMsgId(msgId);
        if(insertConversation) {
            Common.db.insertConversation(conversation);
        } else {
            Common.db.updateConversation(conversation);
        }

        Message message = new Message(Common.userId, mUserId, Common.userId);
        message.setMsgId(msgId);
        message.setText(text);
        message.setCreate(now);
        message.setDatetime(stringDateTime);
        message.setShortDate(DateTimeUtils.getHourMinuteTime(now));
        message.setStatus(Constant.status_msg_sending);
        message.setMsgType(msgType);
        message.setConType(Constant.chat_private);
        message.setModified(now);
        message.setLat(lat);
        message.setLng(lng);
        message.setPath(filePath);
        // For stickers the filePath slot carries the sticker URL (see onAttachSticker).
        if(msgType == Constant.type_msg_sticker_sent)
            message.setUrl(filePath);
        message.setWidth(width);
        message.setHeight(height);
        message.setConId(mUserId);

        // The message is stored before it goes out, so it has a row id and a pending status even
        // if sending fails.
        int id = Common.db.insertMessage(message);
        message.setId(id);

        if(msgType == Constant.type_msg_text_sent) {
            SendPacketUtils.sendTextMessage(mUserId, message.getMsgId(), text, Constant.chat_private);
        } else if(msgType == Constant.type_msg_sticker_sent) {
            SendPacketUtils.sendSticker(mUserId, message.getMsgId(), text, Constant.chat_private,
                    filePath, width, height);
        } else if(msgType == Constant.type_msg_location_sent) {
            SendPacketUtils.sendLocationMessage(mUserId, message.getMsgId(), text,
                    Constant.chat_private, lat, lng);
        } else if(msgType == Constant.type_msg_photo_sent || msgType == Constant.type_msg_file_sent) {
            // Upload type 1 is for photos (type 6) and 2 is for files (type 12).
            int uploadType = UploadFileToServer.TYPE_UPLOAD_PHOTO;
            if(message.getMsgType() == Constant.type_msg_file_sent) {
                uploadType = UploadFileToServer.TYPE_UPLOAD_FILE;
            }
            UploadFileToServer uploadFileToServer = new UploadFileToServer(msgId, filePath, uploadType);
            uploadFileToServer.startUploadForChatting(message);
        }
        return message;
    }

    private void doneSendMessage(Message message) {
        messages.add(message);
        messageAdapter.notifyDataSetChanged();
    }

    @Override
    public void doWork(Object... objects) {
        String action = (String) objects[0];
        if(action.equals(ACTION_SEND_MSG)) {
            // Slot 1 arrives as the boxed msgType and leaves holding the built Message; end()
            // reads it back as a Message, so both callbacks must see the same array.
            objects[1] = doSendMessage((int)objects[1], (String) objects[2], (String) objects[3],
                    (double) objects[4], (double) objects[5], (int) objects[6], (int) objects[7]);
        }
    }

    @Override
    public void end(Object[] objects) {
        String action = (String) objects[0];
        if (action.equals(ACTION_SEND_MSG)) {
            doneSendMessage((Message) objects[1]);
        }
    }
}
