/*
 * Applies one page of synced conversations to the local database. Before an entry is stored, any
 * of its users missing from ContactManager are looked up; if one is missing, the whole packet is
 * parked in WaitForGetUserInfo and processing stops. Otherwise the conversation row is overwritten
 * from the JSON and inserted or updated, and a delivery report is sent when needed. The newest
 * modified time becomes the stored sync mark, and a done flag of 1 moves the app to the
 * update-complete state.
 */
package com.bralerex.network.worker;

import com.bralerex.common.Common;
import com.bralerex.common.Constant;
import com.bralerex.common.DateTimeUtils;
import com.bralerex.common.NotifySerivce;
import com.bralerex.common.PrefUtils;
import com.bralerex.common.SendPacketUtils;
import com.bralerex.common.WaitForGetUserInfo;
import com.bralerex.manager.ContactManager;
import com.bralerex.model.Conversation;
import com.bralerex.network.Packet;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudConversation extends ProcessorBase{
	@Override
	public void process(Packet packet) {
		packet.decodeJson();
		try {
			// Starts at 0, so an empty list never moves the stored sync mark.
			long maxModified = 0;
			JSONArray array = packet.getFieldJsonArray("list");
			for(int i = 0 ; i < array.length() ; i++){
				JSONObject ob = array.getJSONObject(i);
				long modified = ob.optLong("modified");
				if(maxModified < modified){
					maxModified = modified;
				}
				
				long conId = ob.optLong("conId");
				int type = ob.optInt("type");
				int unread = ob.optInt("unread");
				int status = ob.optInt("status");
				long lastCreatedMsg = ob.optLong("lastCreatedMsg");
				long lastCreatedMsgDelivered = ob.optLong("lastCreatedMsgDelivered");
				long lastCreatedMsgSeen = ob.optLong("lastCreatedMsgSeen");
				
				// getJSONObject throws when lastMsg is absent, which ends the whole page at that
				// entry.
				JSONObject obMsg = ob.getJSONObject("lastMsg");
				long lastSenderId = obMsg.optLong("senderId");
				long lastMsgId = obMsg.optLong("msgId");
				int lastMsgType = obMsg.optInt("type");
				String text = obMsg.optString("text");
				
				JSONArray listNeedGetInfo = new JSONArray();
				if(ContactManager.getInstance().getContact(lastSenderId) == null){
					listNeedGetInfo.put(lastSenderId);
				}
				// For private chats, conId is also looked up as a contact unless it equals the
				// sender, which was already checked.
				if(type == Constant.chat_private && lastSenderId != conId && ContactManager.getInstance().getContact(conId) == null){
					listNeedGetInfo.put(conId);
				}
				// Parks the packet and returns. Entries handled earlier in this page stay stored,
				// and the sync mark and done handling are skipped on this pass.
				if(listNeedGetInfo.length() > 0){
					WaitForGetUserInfo.put(packet, WaitForGetUserInfo.genQueueIndex(), listNeedGetInfo);
					return;
				}
				
				Conversation conversation = Common.db.getConversation(conId, type);
				boolean isInsert = false;
				if(conversation == null){
					conversation = new Conversation();
					isInsert = true;
				}
				
				conversation.setConId(conId);
				conversation.setText(text);
				conversation.setLastMsgType(type);
				conversation.setType(type);
				conversation.setStatus(0);
				conversation.setLastSenderId(lastSenderId);
				conversation.setDatetime(DateTimeUtils.getStringDateTime(modified));
				conversation.setModified(modified);
				conversation.setUnread(unread);
				conversation.setLastMsgId(lastMsgId);
				conversation.setStatus(status);
				conversation.setLastMsgType(lastMsgType);
				conversation.setLastCreatedMsgDelivered(lastCreatedMsgDelivered);
				conversation.setLastCreatedMsgSeen(lastCreatedMsgSeen);
				conversation.setLastCreatedMsg(lastCreatedMsg);
				
				if(isInsert){
					Common.db.insertConversation(conversation);
				}else{
					Common.db.updateConversation(conversation);
				}
				
				// Reports delivery when the server's delivered mark lags. For example, delivered
				// 100 and created 150 sends 150. Public chats are never reported.
				if(lastCreatedMsgDelivered < lastCreatedMsg && type != Constant.chat_public){
					JSONArray arraySender = new JSONArray();
					arraySender.put(conId);
					SendPacketUtils.reportMsgDelivery(conId, type, lastCreatedMsg, arraySender);//gửi lime tin nhắn đã nhận
				}
			}
			// The mark only moves forward. A page whose newest entry is older than the saved value
			// leaves it unchanged.
			if(maxModified > PrefUtils.getLong(Constant.pref_last_sync_conversation, 0)){
				PrefUtils.putLong(Constant.pref_last_sync_conversation, maxModified);
			}
			if(packet.getFieldInt("done") == 1){
				Common.appState = Constant.app_state_updating_complete;
				NotifySerivce.appConnectionStateChange();
				NotifySerivce.cloudConversation();//thông báo là đã sync xong conversation
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
