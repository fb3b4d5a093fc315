/*
 * Handles a follow reply. On code 0 it sets the returned relation type on the stored contact and
 * refreshes ContactManager, then sends the follow and friend-update notifications.
 */
package com.bralerex.network.worker;

import com.bralerex.common.Common;
import com.bralerex.common.NotifySerivce;
import com.bralerex.manager.ContactManager;
import com.bralerex.model.Contact;
import com.bralerex.network.Packet;

public class Follow extends ProcessorBase{

	@Override
	public void process(Packet packet) {
		packet.decodeJson();
		try {
			int r = packet.getFieldInt("r");
			long userId = packet.getFieldLong("userId");
			int relType = packet.getFieldInt("relType");
			if(r == 0){
				// A user with no local contact row is left unchanged, but the notifications below
				// still go out.
				Contact contact = Common.db.getContact(userId);
				if(contact != null){
					contact.setRelType(relType);
					Common.db.updateContact(contact);
					ContactManager.getInstance().addContact(contact);
				}
			}
			NotifySerivce.follow(r, userId, relType);
			NotifySerivce.notifyUpdateFriend();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
