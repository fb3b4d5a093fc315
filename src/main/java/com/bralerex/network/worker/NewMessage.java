/*
 * Handles one pushed chat message. Any unknown users cause the packet to be parked in
 * WaitForGetUserInfo. Otherwise the code refreshes a stale sender profile, reports delivery, and
 * stores the message in the database or, for public chats, in MessageManager. It then writes the
 * conversation row with the new last message and unread count. Finally it notifies listeners and
 * shows a system notification unless this conversation is open.
 */
package com.bralerex.network.worker;

import com.bralerex.common.Common;
import com.bralerex.common.Constant;
import com.bralerex.common.DateTimeUtils;
import com.bralerex.common.NotifySerivce;
import com.bralerex.common.SendPacketUtils;
import com.bralerex.common.WaitForGetUserInfo;
import com.bralerex.manager.ContactManager;
import com.bralerex.manager.MessageManager;
import com.bralerex.model.Contact;
import com.bralerex.model.Conversation;
import com.bralerex.model.Message;
import com.bralerex.network.Packet;
import com.bralerex.service.Notification;

import org.json.JSONArray;

public class NewMessage extends ProcessorBase{

	@Override
	public void process(Packet packet) {
		packet.decodeJson();
		try {
			long from = packet.getFieldLong("from");
			long to = packet.getFieldLong("to");
			long senderId = packet.getFieldLong("senderId");
			int conType = packet.getFieldInt("conType");
			int type = packet.getFieldInt("type");
			long msgId = packet.getFieldLong("msgId");
			long created = packet.getFieldLong("created");
			
			String url = packet.optFieldString("url", null);
			int width = packet.optFieldInt("width", 0);
			int height = packet.optFieldInt("height", 0);
			
			double lat = packet.optFieldDouble("lat", 0d);
			double lng = packet.optFieldDouble("lng", 0d);
			
			double msgLat = packet.optFieldDouble("msgLat", 0d);
			double msgLng = packet.optFieldDouble("msgLng", 0d);
			
			String text = packet.getFieldString("text");
			long senderModified = packet.optFieldLong("senderModified", 0L);
			
			// Keys the conversation by the other party. A message from me to 42 files under 42,
			// and one from 42 to me also files under 42.
			long conId;
			if(from == Common.userId){
				conId = to;
			}else{
				conId = from;
			}
			// Incoming messages have their type raised by one. For example, type 4 from another
			// user is stored as 5, while own messages keep theirs.
			if(senderId != Common.userId){
				type += 1;
			}
			
			JSONArray listNeedGetInfo = new JSONArray();
			if(conType == Constant.chat_private && from != Common.userId && ContactManager.getInstance().getContact(from) == null){
				listNeedGetInfo.put(from);
			}
			if(conType == Constant.chat_private && to != Common.userId && ContactManager.getInstance().getContact(to) == null){
				listNeedGetInfo.put(to);
			}
			// The sender is checked in every chat type; from and to are checked only in private
			// chats.
			if(senderId != Common.userId && ContactManager.getInstance().getContact(senderId) == null){
				listNeedGetInfo.put(senderId);
			}
			if(listNeedGetInfo.length() > 0){
				WaitForGetUserInfo.put(packet, WaitForGetUserInfo.genQueueIndex(), listNeedGetInfo);
				return;
			}
			
			Contact sender = ContactManager.getInstance().getContact(senderId);
			// For another user the contact exists here, because unknown senders were parked above.
			// A profile refetch is requested only when the packet's senderModified is newer than
			// the stored contact's.
			if(sender.getModified() < senderModified){
				JSONArray array = new JSONArray();
				array.put(senderId);
				SendPacketUtils.getUserInfo(array, 1, senderId);
			}
			if(conType != Constant.chat_public && senderId != Common.userId){
				JSONArray arraySenderId = new JSONArray();
				arraySenderId.put(senderId);
				SendPacketUtils.reportMsgDelivery(conId, conType, created, arraySenderId);
			}
			
			Message message = new Message(from, to, senderId);
			message.setMsgId(msgId);
			message.setText(text);
			message.setCreate(created);
			message.setDatetime(DateTimeUtils.getStringDateTime(created));
			message.setShortDate(DateTimeUtils.getHourMinuteTime(created));
			// Private chats: own messages, and incoming ones in the open chat, get 1; other
			// incoming ones get 0. Public chats get 2. Any other type gets no status here.
			if(conType == Constant.chat_private){
				if(senderId == Common.userId){
					message.setStatus(1);
				}else if(Common.currentChatId == conId && Common.currentChatType == conType){
					message.setStatus(1);
				}else{
					message.setStatus(0);
				}
			}else if(conType == Constant.chat_public){
				message.setStatus(2);
			}
			message.setMsgType(type);
			message.setConType(conType);
			message.setModified(created);
			message.setUrl(url);
			message.setWidth(width);
			message.setHeight(height);
			message.setLat(lat);
			message.setLng(lng);
			message.setConId(conId);
			message.setMsgLat(msgLat);
			message.setMsgLng(msgLng);
			message.calcDistanceToMe();
			
			if(conType != Constant.chat_public){
				Common.db.insertMessage(message);
			}else{
				MessageManager.getInstance().addMessage(message);
			}
			
			Conversation conversation = Common.db.getConversation(conId, conType);
			boolean isInsert = false;
			if(conversation == null){
				conversation = new Conversation();
				isInsert = true;
			}
			conversation.setConId(conId);
			conversation.setText(text);
			conversation.setLastMsgType(type);
			conversation.setType(conType);
			conversation.setStatus(message.getStatus());
			conversation.setLastSenderId(senderId);
			conversation.setDatetime(message.getDatetime());
			
			// modified only moves forward. A message created at 800 leaves a conversation modified
			// at 900 unchanged.
			if(created > conversation.getModified()){
				conversation.setModified(created);
			}
			
			// Unread grows by one only for incoming non-public messages, and only while this
			// conversation is not the open one.
			if(conType != Constant.chat_public && senderId != Common.userId){
				if(Common.currentChatId != conId || Common.currentChatType != conType){
					conversation.setUnread(conversation.getUnread() + 1);
				}
			}
			conversation.setLastMsgId(msgId);
			if(isInsert){
				Common.db.insertConversation(conversation);
			}else{
				Common.db.updateConversation(conversation);
			}
			if(message!= null && conversation != null){
				NotifySerivce.updateMessage(message);
				NotifySerivce.updateConversation(conId, conType);
			}
			// Public chats get a notification for their own id and other chats a general one;
			// nothing is shown while this conversation is open.
			if(Common.currentChatId != conId || Common.currentChatType != conType){
				if(conType == Constant.chat_public){
					Notification.showNotificationPublicChat(conId);
				}else{
					Notification.showNotification();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
