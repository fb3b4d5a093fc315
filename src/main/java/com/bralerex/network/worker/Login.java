/*
 * Completes login. On code 0 it sets the logged-in flags, saves the user's own profile as a
 * contact, flushes queued packets and requests conversations changed since the stored sync mark.
 * It then moves the app state to updating. The result code goes to notifyLogin either way.
 */
package com.bralerex.network.worker;

import com.bralerex.common.Common;
import com.bralerex.common.Constant;
import com.bralerex.common.NotifySerivce;
import com.bralerex.common.PrefUtils;
import com.bralerex.common.SendPacketUtils;
import com.bralerex.common.Utils;
import com.bralerex.manager.ContactManager;
import com.bralerex.model.Contact;
import com.bralerex.network.ConnectionManager;
import com.bralerex.network.Packet;
import com.bralerex.network.PacketSenderThread;

public class Login extends ProcessorBase {

	@Override
	public void process(Packet packet) {
		packet.decodeJson();
		try {
			int r = packet.getFieldInt("r");
			if(r == 0){
				String name = packet.getFieldString("name");
				String phone = packet.getFieldString("phone");
				String avatar = packet.optFieldString("avatar", null);
				String mind = packet.optFieldString("mind", null);
				
				ConnectionManager.loggedInSlaveServer = true;
				Common.isLogin = true;
				PrefUtils.putBoolean(Constant.pref_login, true);
				Common.name = name;
				
				// Uses Common.userId, which Authendicate sets from the authentication reply.
				Contact contact = Common.db.getContact(Common.userId);
				if(contact == null){
					contact = new Contact();
					contact.setUserId(Common.userId);
					contact.setName(name);
					contact.setAvatarThumb(avatar);
					contact.setMind(mind);
					contact.setPhoneNumber(phone);
					Common.db.insertContact(contact);
				}else{
					// Unlike the insert branch, this keeps the stored phone number.
					contact.setUserId(Common.userId);
					contact.setName(name);
					contact.setAvatarThumb(avatar);
					contact.setMind(mind);
					Common.db.updateContact(contact);
				}
				ContactManager.getInstance().addContact(contact);
				PacketSenderThread.getInstance().sendAllPacketInQueue();
				// Passes 0 when no sync mark is stored yet. CloudConversation advances the mark
				// and sets the complete state when its done flag arrives.
				SendPacketUtils.syncConversation(PrefUtils.getLong(Constant.pref_last_sync_conversation, 0));
				Common.appState = Constant.app_state_updating;
				NotifySerivce.appConnectionStateChange();
			}else{
				Utils.log("Login khong thanh cong");
			}
			NotifySerivce.notifyLogin(r);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
