/*
 * Merges a page of the friend list into the contacts database and ContactManager, and announces a
 * friend update once the done flag is 1.
 */
package com.bralerex.network.worker;

import com.bralerex.common.Common;
import com.bralerex.common.NotifySerivce;
import com.bralerex.manager.ContactManager;
import com.bralerex.model.Contact;
import com.bralerex.network.Packet;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListFriend extends ProcessorBase{

	@Override
	public void process(Packet packet) {
		packet.decodeJson();
		try {
			JSONArray arrayUser = packet.getFieldJsonArray("list");
			for(int i = 0 ; i < arrayUser.length() ; i++){
				JSONObject obUser = arrayUser.getJSONObject(i);
				long userId = obUser.getLong("userId");
				String phone = obUser.optString("phone");
				// A missing name falls back to the phone string.
				String name = obUser.optString("name", phone);
				String avatar = obUser.optString("avatar");
				String mind = obUser.optString("mind");
				int relType = obUser.optInt("relType");
				
				// Entries for the logged-in user are skipped, so no self-contact is written from
				// this list.
				if(userId != Common.userId){
					Contact contact = Common.db.getContact(userId);
					if(contact == null){
						contact = new Contact();
						contact.setUserId(userId);
						contact.setPhoneNumber(phone);
						contact.setName(name);
						contact.setAvatarThumb(avatar);
						contact.setMind(mind);
						contact.setRelType(relType);
						Common.db.insertContact(contact);
					}else{
						contact.setUserId(userId);
						contact.setPhoneNumber(phone);
						contact.setRelType(relType);
						if(contact.getAvatarThumb() == null || contact.getAvatarThumb().isEmpty()){
							contact.setAvatarThumb(avatar);
						}
						contact.setMind(mind);
						Common.db.updateContact(contact);
					}
					ContactManager.getInstance().addContact(contact);
				}
			}
			if(packet.getFieldInt("done") == 1){
				NotifySerivce.notifyUpdateFriend();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
