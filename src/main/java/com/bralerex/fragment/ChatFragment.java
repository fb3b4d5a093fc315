/*
 * Shows a private chat (conversation type 0) with one user. The contact and the stored messages
 * are loaded on background threads, and the action bar and list are filled on the UI thread only
 * while the fragment is still added. Four local broadcast receivers are registered in onCreate and
 * unregistered in onDestroy; they update the shared messages list when new messages, sent reports,
 * delivery reports and cloud sync results arrive. Outgoing text, photos, files, locations and
 * stickers are packed by sendMessage into one parameter array for a DataHandler. doWork stores and
 * dispatches the message and writes it back into params[1], and end reads it from there to append
 * it to the list.
 */
package com.bralerex.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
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

public class ChatFragment extends CusFragment implements ButtonChatListener, ICusKeyboard.ChangeListMessageSizeListener, TnAttachListener {
	/**
	 * Tag kept in params[0] of every DataHandler array; doWork and end only act when the tag
	 * equals this value.
	 */
	public static String ACTION_SEND_MSG = "send_msg";

	/**
	 * The other user's id, which also serves as the conversation id with type 0 in every database
	 * and packet call here.
	 */
	private long mUserId;
	private ListView lvMessages;
	private MessageAdapter messageAdapter;
	/**
	 * Shared by the receivers, the adapter and the getMessages thread. getMessages replaces the
	 * reference, so fillMessages must then hand the new list to the adapter.
	 */
	private List<Message> messages = new ArrayList<>();
	private BroadcastReceiver newMsgReceiver, reportMsgSentReceiver, reportMsgDiliveryReceiver, cloudMessageReceiver;
	private View vNewMessage;
	private View btnSend;
	private View btnAttachMore;
	private View btnAttachSticker;
	private CusEdittextChat etChat;

	private ImageView imSend;
	private CusRelativeLayout rootView;
	private CusKeyboardController keyboardController;
	private CusKeyboardWidget keyboardWidget;

	private Contact mContact;
	
	/**
	 * The id is stored under "userId" in the arguments, where onCreate reads it with a default of
	 * 0.
	 */
	public static ChatFragment newInstance(long userId) {
		final ChatFragment chatFragment = new ChatFragment();
		final Bundle args = new Bundle();
		args.putLong("userId", userId);
		chatFragment.setArguments(args);
		return chatFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With resize mode the window shrinks when the soft keyboard opens, so the message list
		// and input stay on screen.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// Get conId
		mUserId = getArguments().getLong("userId", 0);

		// When the activity was opened from a notification, the shared visibility flag is cleared.
		// fillMessages checks that flag before it calls Notification.showNotification.
		boolean clickFromNotification = getActivity().getIntent().getBooleanExtra("clickFromNotification", false);
		if (clickFromNotification) {
			Common.isNotificationVisiable = false;
		}

		// init object
		registerBroadcastReceiver();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_chat, null);
		// init component view
		initComponentView(root);
		initListenerView();

		// Built after initComponentView because it needs rootView and keyboardWidget. This
		// fragment is passed for both listener arguments.
		keyboardController = new CusKeyboardController((CusAppCompatActivity)getActivity(), rootView, keyboardWidget, this, this);

		// Get contact
		getContactInfo();

		// Set message to listview
		getMessages();
		
		return root;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		unregisterBroadcastReceiver();
		// Reports the conversation as seen once more when the screen goes away.
		SendPacketUtils.seenMessage(mUserId, 0);

	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Publishes the open chat to shared state while the screen is visible; onPause resets both
		// values to 0.
		Common.currentChatId = mUserId;
		Common.currentChatType = Constant.chat_private;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		Common.currentChatId = 0;
		Common.currentChatType = 0;
	}

	/**
	 * A first back press only closes the keyboard widget if it is open. Otherwise the keyboards
	 * are hidden and the activity finishes.
	 */
	public void onBackPressed() {
		if (keyboardWidget.isOpened()) {
			keyboardWidget.close();
		} else {
			Utils.hideKeyboard(this);
			keyboardController.hideCusKeyboardController();
			getActivity().finish();
		}
	}

	public void onHomePressed() {
		Utils.hideKeyboard(this);
		keyboardController.hideCusKeyboardController();
		getActivity().finish();;
	}
	
	/**
	 * Looks up the views, then adds the attach and sticker fragments in one transaction into the
	 * v_attach and v_sticker containers. This fragment is registered with TnAttachUtils so that
	 * the onAttach callbacks reach it.
	 */
	private void initComponentView(View root) {
		vNewMessage = root.findViewById(R.id.v_new_msg);
		btnSend = root.findViewById(R.id.btn_send);
		imSend = root.findViewById(R.id.im_send);
		imSend.setImageResource(R.drawable.ic_chat_send_d);
		btnAttachSticker = root.findViewById(R.id.btn_attach_sticker);
		btnAttachMore = root.findViewById(R.id.btn_attach_more);
		etChat = root.findViewById(R.id.et_chat);
		lvMessages = root.findViewById(R.id.lv_message);
		rootView = root.findViewById(R.id.root_view);
		keyboardWidget = root.findViewById(R.id.drawer);

		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();

		// init attach layout
		TnAttachFragment attachFragment = new TnAttachFragment();
		TnAttachUtils.registerTnAttachListener(this);
		transaction.add(R.id.v_attach, attachFragment);

		// init sticker layout
		TnStickerFragment stickerFragment = new TnStickerFragment();
		transaction.add(R.id.v_sticker, stickerFragment);

		transaction.commit();
	}

	private void initListenerView() {
		// Tapping the new-message banner hides it, then scrolls to the end of the list 100 ms
		// later through postDelayed.
		vNewMessage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				vNewMessage.setVisibility(View.GONE);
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
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// The text is trimmed first, so input of only spaces counts as empty: the send
				// button is hidden and disabled with the grey icon, and the attach button is
				// shown.
				String content = etChat.getText().toString().trim();
				if (content != null && content.length() > 0) {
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

		// When the IME back key closes the soft keyboard, the custom keyboard controller is hidden
		// as well.
		etChat.setOnEditTextImeBackListener(new CusEdittextChat.CusEdittextChatListener() {

			@Override
			public void onImeBack() {
				keyboardController.hideCusKeyboardController();
			}
		});

		btnAttachMore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new ChatAttachDialog(getActivity(), null).show();
			}
		});
	}

	private void registerBroadcastReceiver() {
		// new message received
		newMsgReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				Message message = intent.getParcelableExtra("message");
				if (message != null) {
					if (messages != null) {
						messages.add(message);
						fillMessages();
					}
				}
			}
		};
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(newMsgReceiver,
				new IntentFilter(Notify.UPDATE_MESSAGE.getValue()));

		// report message sent
		reportMsgSentReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Acts only for this user's type 0 conversation. The message with the reported
				// msgId that is still sending is marked sent and takes the reported created time.
				long conId = intent.getLongExtra("conId", 0);
				int conType = intent.getIntExtra("conType", 0);
				if (conId == mUserId && conType == 0) {
					long msgId = intent.getLongExtra("msgId", 0);
					long created = intent.getLongExtra("created", 0);
					for (Message message : messages) {
						if (message.getMsgId() == msgId && message.getStatus() == Constant.status_msg_sending) {
							message.setStatus(Constant.status_msg_sent);
							message.setCreate(created);
							messageAdapter.setMessages(messages);
						}
					}
				}
			}
		};
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(reportMsgSentReceiver,
				new IntentFilter(Notify.REPORT_MSG_SENT.getValue()));

		// report message delivery
		reportMsgDiliveryReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Every own message created at or before lastCreatedMsgDelivered whose status is
				// below delivery is marked delivered. For example, with a value of 1000, an own
				// message created at 900 changes and one created at 1100 does not. The < test
				// treats the status values as ordered.
				long conId = intent.getLongExtra("conId", 0);
				int conType = intent.getIntExtra("conType", 0);
				if (conId == mUserId && conType == 0) {
					long lastCreatedMsgDelivered = intent.getLongExtra("lastCreatedMsgDelivered", 0);
					for (Message message : messages) {
						if (message.getSenderId() == Common.userId && message.getCreate() <= lastCreatedMsgDelivered
								&& message.getStatus() < Constant.status_msg_delivery) {
							message.setStatus(Constant.status_msg_delivery);
							messageAdapter.setMessages(messages);
						}
					}

				}
			}
		};
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(reportMsgDiliveryReceiver,
				new IntentFilter(Notify.REPORT_MSG_DILIVERY.getValue()));

		// broadcast cloud message
		cloudMessageReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Sync results for this conversation close the progress dialog that fillMessages
				// may have opened, then reload the list from the database.
				long conId = intent.getLongExtra("conId", 0);
				int conType = intent.getIntExtra("conType", 0);
				if (mUserId == conId && conType == 0) {
					dismissProgressDialog();
					getMessages();
				}
			}
		};
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(cloudMessageReceiver,
				new IntentFilter(Notify.CLOUD_MESSAGE.getValue()));

	}


	/**
	 * Pairs with registerBroadcastReceiver in onCreate, using the same four receiver fields.
	 */
	private void unregisterBroadcastReceiver() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(newMsgReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(reportMsgSentReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(reportMsgDiliveryReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(cloudMessageReceiver);
	}

	private void getContactInfo() {
		// Taken here, on the UI thread, as the user may leave before the thread ends.
		final Activity activity = getActivity();
		new Thread(new Runnable() {

			@Override
			public void run() {
				// The contact is loaded off the UI thread, and the action bar is filled back on
				// the UI thread while this fragment is still added.
				mContact = ContactManager.getInstance().getContact(mUserId);
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (isAdded()) fillContactInfo();
					}
				});
			}
		}).start();
	}

	/**
	 * Sets the contact name as the title and the online string as the subtitle; nothing changes
	 * when the contact was not found.
	 */
	private void fillContactInfo() {
		if (mContact != null) {
			((CusAppCompatActivity) getActivity()).getSupportActionBar().setTitle(mContact.getName());
			((CusAppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(R.string.online);

		}
	}
	
	private void getMessages() {
		// Taken here, on the UI thread, as the user may leave before the thread ends.
		final Activity activity = getActivity();
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Replaces the list reference wholesale; fillMessages passes the new list to the
				// adapter while this fragment is still added.
				messages = Common.db.getListMessage(mUserId, 0);
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if (isAdded()) fillMessages();
					}
				});
				
			}
		}).start();
		
	}

	/**
	 * Runs on the UI thread. A sync is requested at most once per conversation for as long as
	 * Common.mapSyncedMessage keeps its key, for example "0_42" for user 42. The sync is only
	 * requested if the conversation exists, and it starts from that conversation's last sync time.
	 * A progress dialog is shown only when there are no local messages yet.
	 */
	private void fillMessages() {
		final Conversation conversation = Common.db.getConversation(mUserId, 0);
		if (conversation != null && !Common.mapSyncedMessage.containsKey("0_" + mUserId)) {
			Common.mapSyncedMessage.put("0_" + mUserId, mUserId);
			SendPacketUtils.syncMessage(mUserId, 0, conversation.getLastSync());
			if (messages == null || messages.size() == 0) {
				showProgressDialog(R.string.sync_message);
			}
		}

		// Unread messages are marked seen in three places: the database, the notify service and
		// the server. The notification is then shown again if it is visible.
		if (conversation != null && conversation.getUnread() > 0) {
			Common.db.updateConversationSeenAll(conversation);
			NotifySerivce.updateConversation(mUserId, 0);
			SendPacketUtils.seenMessage(mUserId, 0);
			if (Common.isNotificationVisiable) {
				Notification.showNotification();
			}
		}

		// The adapter is created on the first fill. Later fills pass it the current list, which
		// may be a new object after getMessages.
		if (messageAdapter == null) {
			messageAdapter = new MessageAdapter(getActivity(), messages);
			lvMessages.setAdapter(messageAdapter);
			// With ALWAYS_SCROLL the list keeps jumping to the bottom whenever the adapter data
			// grows.
			lvMessages.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		} else {
			messageAdapter.setMessages(messages);
		}

		// default scroll down list message
		lvMessages.setSelection(lvMessages.getCount() - 1);

	}

	@Override
	public void onButtonSendClick() {
		// Clearing the field triggers afterTextChanged, which hides the send button again. Text
		// messages carry no path, position or size, so zeros are passed.
		String content = etChat.getText().toString().trim();
		etChat.setText("");
		sendMessage(Constant.type_msg_text_sent, content, null, 0, 0, 0, 0);
	}

	@Override
	public void onButtonAttachClick() {

	}

	@Override
	public void onButtonEmojiClick() {

	}

	@Override
	public void onAttachPhoto(List<TnPhoto> photos) {
		// Each photo is compressed into a temporary file, then decoded in bounds-only mode to read
		// its width and height without loading the pixels. If one photo throws, the error is
		// printed and the loop moves on to the next photo.
		for (TnPhoto photo : photos) {
			try {
				String photoPath = BitmapUtils.compressAndStoreTmpBitmap(getActivity(), photo.getPath());
				BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
				bmpFactoryOptions.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(photoPath, bmpFactoryOptions);
				sendMessage(Constant.type_msg_photo_sent, photo.getName(), photoPath, 0.0, 0.0, bmpFactoryOptions.outWidth, bmpFactoryOptions.outHeight);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onAttachLocation(String address, double latitude, double longitude) {
		Utils.log("onAttachLocationTeam: address=" + address + ", lat=" + latitude + ", lng=" + longitude);
		// Requires a non-null address and a set position (not 0,0); points west or south of 0
		// are sent too.
		if (address != null && (latitude != 0 || longitude != 0)) {
			sendMessage(Constant.type_msg_location_sent, address, null, latitude, longitude, 0, 0);
		}

	}

	@Override
	public void onAttachFile(TnFile file) {
		// Files whose getType() is 4 take the same compress-and-measure path as photos and are
		// sent as photo messages. Any other type is sent as a file message with its original path
		// and zero size.
		if (file.getType() == 4) {
			try {
				String photoPath = BitmapUtils.compressAndStoreTmpBitmap(getActivity(), file.getPath());
				BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
				bmpFactoryOptions.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(photoPath, bmpFactoryOptions);
				sendMessage(Constant.type_msg_photo_sent, file.getName(), photoPath, 0.0, 0.0, bmpFactoryOptions.outWidth, bmpFactoryOptions.outHeight);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				sendMessage(Constant.type_msg_file_sent, file.getName(), file.getPath(), 0.0, 0.0, 0, 0);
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
			// The localized sticker string becomes the message text, and the sticker URL travels
			// in the path slot with the sticker's own width and height.
			sendMessage(Constant.type_msg_sticker_sent, Common.context.getString(R.string.sticker), sticker.getUrl(), 0.0, 0.0, sticker.getWidth(), sticker.getHeight());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onChangeListMessageSize(int sizeListMessage) {
		android.view.ViewGroup.LayoutParams params = lvMessages.getLayoutParams();
		params.height = sizeListMessage;
		lvMessages.setLayoutParams(params);
	}
	
	/**
	 * The arguments are packed into the array in a fixed order that doWork reads back by index.
	 * Because the parameters are double and int, the values are boxed as Double and Integer, so
	 * the casts in doWork match. A literal 0 passed for latitude is widened to 0.0 first.
	 */
	private void sendMessage(int msgType, String text, String path, double latitude, double longitude, int width, int height) {
		Object[] params = { ACTION_SEND_MSG, msgType, text, path, latitude, longitude, width, height };
		DataHandler dataHandler = new DataHandler(getActivity(), this);
		dataHandler.execute(params);
	}
	

	/**
	 * Takes a new msgId from the shared counter and one timestamp, so the conversation and the
	 * message share the same time. The conversation is inserted or updated with this message as
	 * its last one and an unread count of 0. The message is then stored as sending and dispatched
	 * by type. Text, sticker and location messages go out as packets, while photo and file
	 * messages are uploaded.
	 */
	private Message doSendMessage(int msgType, String text, String path, double latitude, double longitude, int width, int height) {
		long msgId = Common.msgId.getAndIncrement();
		long created = System.currentTimeMillis();
		String datetime = DateTimeUtils.getStringDateTime(created);
		boolean isInsert = false;
		// update conversation
		Conversation conversation = Common.db.getConversation(mUserId, 0);
		// No stored conversation yet, so a new one is built and later inserted instead of updated.
		if (conversation == null) {
			conversation = new Conversation();
			isInsert = true;
		}
		conversation.setConId(mUserId);
		conversation.setText(text);
		conversation.setLastMsgType(msgType);
		conversation.setType(0);
		conversation.setStatus(0);
		conversation.setLastSenderId(Common.userId);
		conversation.setDatetime(datetime);
		conversation.setModified(created);
		conversation.setUnread(0);
		conversation.setLastMsgId(msgId);

		if (isInsert) {
			Common.db.insertConversation(conversation);
		} else {
			Common.db.updateConversation(conversation);
		}
		// insert message
		Message message = new Message(Common.userId, mUserId, Common.userId);
		message.setMsgId(msgId);
		message.setText(text);
		message.setCreate(created);
		message.setDatetime(datetime);
		message.setShortDate(DateTimeUtils.getHourMinuteTime(created));
		message.setStatus(Constant.status_msg_sending);
		message.setMsgType(msgType);
		message.setConType(0);
		message.setModified(created);
		message.setLat(latitude);
		message.setLng(longitude);
		message.setPath(path);
		// For stickers the path is the sticker URL, so it is stored in both fields.
		if (msgType == Constant.type_msg_sticker_sent) {
			message.setUrl(path);
		}
		message.setWidth(width);
		message.setHeight(height);
		message.setConId(mUserId);

		// The database row id returned by the insert is kept on the message object.
		int id = Common.db.insertMessage(message);
		message.setId(id);
		// SEND MESSAGE TO SERVER
		if (msgType == Constant.type_msg_text_sent) {
			 SendPacketUtils.sendTextMessage(mUserId, message.getMsgId(), text, 0);
		} else if (msgType == Constant.type_msg_sticker_sent) {
			 SendPacketUtils.sendSticker(mUserId, message.getMsgId(), text, 0, path, width, height);
		} else if (msgType == Constant.type_msg_location_sent) {
			 SendPacketUtils.sendLocationMessage(mUserId, message.getMsgId(), text,
			 0, latitude, longitude);
		} else if (msgType == Constant.type_msg_photo_sent || msgType == Constant.type_msg_file_sent) {
			// Photos and files share one upload class; only the upload type differs.
			int type = UploadFileToServer.TYPE_UPLOAD_PHOTO;
			if (message.getMsgType() == Constant.type_msg_file_sent) {
				type = UploadFileToServer.TYPE_UPLOAD_FILE;
			}
			UploadFileToServer uploadFileToServer = new UploadFileToServer(msgId, path, type);
			uploadFileToServer.startUploadForChatting(message);
		}
		
		return message;
	}

	/**
	 * The stored message is appended to the shared list and the adapter is told to redraw.
	 */
	private void doneSendMessage(Message message) {
		messages.add(message);
		messageAdapter.notifyDataSetChanged();
	}

	/**
	 * params[1] held the message type and is replaced by the stored Message, so end can read it
	 * back from the same array.
	 */
	@Override
	public void doWork(Object... params) {
		String tag = (String) params[0];
		if (tag.equals(ACTION_SEND_MSG)) {
			params[1] = doSendMessage((int) params[1], (String) params[2], (String) params[3], (double) params[4], (double) params[5],
					(int) params[6], (int) params[7]);
		}
	}

	/**
	 * Appends the Message that doWork placed in params[1] for a send action.
	 */
	@Override
	public void end(Object[] params) {
		String tag = (String) params[0];
		if (tag.equals(ACTION_SEND_MSG)) {
			doneSendMessage((Message) params[1]);
		}
	}
	
	
	
}
