/*
 * Processes a batch of user profiles tied to a queue id. Each entry with r equal to 0, other than
 * the signed-in user, is inserted as a new contact or overwrites the stored one when its modified
 * time is not older. The contact is then registered with ContactManager. After the batch, purpose
 * decides who is told: 0 calls WaitForGetUserInfo.handler and 1 calls NotifySerivce.getUserInfo,
 * both with the queue id, and other values notify no one.
 */
package com.bralerex.network.worker;

import com.bralerex.common.Common;
import com.bralerex.common.NotifySerivce;
import com.bralerex.common.WaitForGetUserInfo;
import com.bralerex.manager.ContactManager;
import com.bralerex.model.Contact;
import com.bralerex.network.Packet;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserInfo extends ProcessorBase {

    @Override
    public void process(Packet pk) {
        pk.decodeJson();
        try {

            int purpose = pk.getFieldInt("purpose");
            long queueId = pk.getFieldLong("queueId");

            JSONArray list = pk.getFieldJsonArray("list");

            for (int i = 0; i < list.length(); i++) {

                JSONObject ob = list.getJSONObject(i);
                int r = ob.optInt("r");
                // Entries with a nonzero r are skipped. optInt gives 0 when r is absent, so such
                // entries are processed.
                if (r == 0) {
                    long userId = ob.getLong("userId");
                    String name = ob.optString("name");
                    String phone = ob.optString("phone");
                    String avatar = ob.optString("avatar");
                    String mind = ob.optString("mind");
                    long modified = ob.optLong("modified");
                    long teamId = ob.optLong("teamId");
                    int score = ob.optInt("score");


                    if (userId != Common.userId) {
                        // Matching here is by user id, not by phone number.
                        Contact contact = Common.db.getContact(userId);
                        if (contact == null) {
                            contact = new Contact();
                            contact.setUserId(userId);
                            contact.setPhoneNumber(phone);
                            contact.setName(name);
                            contact.setAvatarThumb(avatar);
                            contact.setMind(mind);
                            contact.setScore(score);
                            contact.setTeamId(teamId);

                            contact.setModified(modified);

                            Common.db.insertContact(contact);
                        } else if (modified >= contact.getModified()) {
                            contact.setUserId(userId);
                            contact.setName(name);
                            contact.setPhoneNumber(phone);
                            contact.setAvatarThumb(avatar);
                            contact.setMind(mind);
                            contact.setScore(score);
                            contact.setTeamId(teamId);

                            contact.setModified(modified);

                            Common.db.updateContact(contact);
                        }

                        ContactManager.getInstance().addContact(contact);

                    }

                }

            }

            if (purpose == 0) {
                WaitForGetUserInfo.handler(queueId);
            } else if (purpose == 1) {
                NotifySerivce.getUserInfo(queueId);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
