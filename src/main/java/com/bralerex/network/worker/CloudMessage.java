/*
 * Stores one page of a conversation's message history. A first pass collects senders, and in
 * private chats both endpoints, that ContactManager does not know. If any are found, the packet is
 * parked and nothing is stored. The second pass computes each message's status, builds or
 * refreshes a Message, and gathers new ones for a batch insert. Afterwards the conversation's
 * lastSync advances, incoming messages are reported as delivered, and listeners are notified.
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
import com.bralerex.model.Conversation;
import com.bralerex.model.Message;
import com.bralerex.network.Packet;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudMessage extends ProcessorBase{

	@Override
	public void process(Packet packet) {
		packet.decodeJson();
		try {
			long maxCreatedMsg = 0;
			long maxCreatedMsgNeedReportDelivered = 0;
			List<Long> listSender = new ArrayList<Long>();
			long conId = packet.getFieldLong("conId");
			int conType = packet.getFieldInt("conType");
			Conversation conversation = Common.db.getConversation(conId, conType);
			JSONArray array = packet.getFieldJsonArray("list");
			
			// An id can appear more than once when several messages share an unknown user;
			// JSONArray keeps the duplicates.
			JSONArray listNeedGetInfo = new JSONArray();
			for(int i = 0 ; i < array.length() ; i++){
				JSONObject ob = array.getJSONObject(i);
				long from = ob.getLong("from");
				long to = ob.getLong("to");
				long senderId = ob.getLong("senderId");
				if(ContactManager.getInstance().getContact(senderId) == null){
					listNeedGetInfo.put(senderId);
				}
				if(conType == Constant.chat_private){
					if(to != senderId && ContactManager.getInstance().getContact(to) == null){
						listNeedGetInfo.put(to);
					}
					if(from != to && from != senderId && ContactManager.getInstance().getContact(from) == null){
						listNeedGetInfo.put(from);
					}
				}
			}
			if(listNeedGetInfo.length() > 0){
				// The parked packet carries done = 1.
				packet.setField("done", 1);
				WaitForGetUserInfo.put(packet, WaitForGetUserInfo.genQueueIndex(), listNeedGetInfo);
				return;
			}
			
			List<Message> insertMessages = new ArrayList<Message>();
			for(int i = 0 ; i < array.length() ; i++){
				JSONObject ob = array.getJSONObject(i);
				long from = ob.getLong("from");
				long to = ob.getLong("to");
				long senderId = ob.getLong("senderId");
				long msgId = ob.getLong("msgId");
				long created = ob.getLong("created");
				int status = 0;
				// Incoming: 1 if created <= lastCreatedMsgSeen, else 0. Own: 2 if created <=
				// lastCreatedMsgDelivered, else 1. Type 2 is always 2. For example, with delivered
				// = 500, an own message created at 400 gets 2 and one at 600 gets 1. Without a local
				// conversation row there are no marks, so they get 0 and 1.
				if(senderId != Common.userId){
					if(conversation != null && created <= conversation.getLastCreatedMsgSeen()){
						status = 1;
					}else{
						status = 0;
					}
				}else{
					if(conType != Constant.chat_public){
						if(conversation != null && created <= conversation.getLastCreatedMsgDelivered()){
							status = 2;
						}else{
							status = 1;
						}
					}else{
						status = 2;
					}
				}
				
				int type = ob.getInt("type");
				String text = ob.getString("text");
				String url = ob.optString("url");
				int width = ob.getInt("width");
				int height = ob.getInt("height");
				double lat = ob.optDouble("lat");
				double lng = ob.optDouble("lng");
				double msgLat = ob.optDouble("msgLat");
				double msgLng = ob.optDouble("msgLng");
				
				// Incoming status is always 0 or 1, so every incoming message counts here. Each
				// distinct sender and the newest created time are kept for the report.
				if(status < 2 && senderId != Common.userId){
					if(!listSender.contains(senderId)){
						listSender.add(senderId);
					}
					if(maxCreatedMsgNeedReportDelivered < created){
						maxCreatedMsgNeedReportDelivered = created;
					}
				}
				if(maxCreatedMsg < created){
					maxCreatedMsg = created;
				}
				
				Message message = null;
				boolean isInsert = false;
				// Public-chat messages are never looked up in the database, so each one is treated
				// as new.
				if(conType != Constant.chat_public){
					 message = Common.db.getMessage(msgId);
				}
				if(message == null){
					message = new Message(from, to, senderId);
					isInsert = true;
				}
				
				message.setMsgId(msgId);
				message.setText(text);
				message.setCreate(created);
				message.setDatetime(DateTimeUtils.getStringDateTime(created));
				message.setShortDate(DateTimeUtils.getHourMinuteTime(created));
				message.setStatus(status);
				message.setMsgType(type);
				message.setConType(conType);
				message.setModified(created);
				message.setConId(conId);
				message.setUrl(url);
				message.setWidth(width);
				message.setHeight(height);
				message.setLat(lat);
				message.setLng(lng);
				message.setMsgLat(msgLat);
				message.setMsgLng(msgLng);
				message.calcDistanceToMe();
				
				if(isInsert){
					insertMessages.add(message);
				}else{
					Common.db.updateMessage(message);
				}
			}
			// Non-public messages go into one batch insert. Public ones are handed to
			// MessageManager instead of the database.
			if(insertMessages.size() > 0){
				if(conType != Constant.chat_public){
					Common.db.insertMessages(insertMessages);
				}else{
					for(Message message : insertMessages){
						MessageManager.getInstance().addMessage(message);
					}
				}
			}
			// lastSync only moves forward, and only for a conversation that already has a local
			// row.
			if(maxCreatedMsg > 0 && conversation != null && maxCreatedMsg > conversation.getLastSync()){
				conversation.setLastSync(maxCreatedMsg);
				Common.db.updateConversation(conversation);
			}
			// Uses the newest incoming created time. For example, messages at 100 and 300 from two
			// senders report 300 with both ids. Public chats never report.
			if(maxCreatedMsgNeedReportDelivered > 0){
				JSONArray arrSender = new JSONArray();
				for(Long senderId : listSender){
					arrSender.put(senderId);
				}
				if(conType != Constant.chat_public){
					SendPacketUtils.reportMsgDelivery(conId, conType, maxCreatedMsgNeedReportDelivered, arrSender);
				}
			}
			// Runs even when the list is empty.
			NotifySerivce.cloudMessage(conId, conType);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
