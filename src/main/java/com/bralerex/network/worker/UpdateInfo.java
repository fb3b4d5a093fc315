/*
 * Reads a profile update from the packet's data object and applies it only to a contact that
 * ContactManager already holds. An unknown userId produces no change and no notification. For a
 * known contact every listed field is overwritten and the row is saved. NotifySerivce is then told
 * the new name, avatar, mind and teamId.
 */
package com.bralerex.network.worker;

import com.bralerex.common.Common;
import com.bralerex.common.NotifySerivce;
import com.bralerex.manager.ContactManager;
import com.bralerex.model.Contact;
import com.bralerex.network.Packet;

import org.json.JSONObject;

/**
 * Applies a profile update to the cached contact and, for the signed-in user, also to the global
 * Common name, teamId and phone fields.
 */
public class UpdateInfo extends ProcessorBase {

    @Override
    public void process(Packet pk) {
        pk.decodeJson();

        try {
            JSONObject data = pk.getFieldJsonObject("data");

            long userId = data.getLong("userId");
            // Absent text fields become null and absent numbers become 0. These values are written
            // over the contact as they are, so fields left out of the update end up cleared.
            String name = data.optString("name", null);
            String phone = data.optString("phone", null);
            String avatar = data.optString("avatar", null);
            String mind = data.optString("mind", null);
            long modified = data.optLong("modified", 0);
            int score = data.optInt("score", 0);
            long teamId = data.optLong("teamId", 0);

            Contact contact = ContactManager.getInstance().getContact(userId);
            if (contact != null) {
                contact.setName(name);
                contact.setPhoneNumber(phone);
                contact.setPhoneNumberRaw(phone);
                contact.setAvatarThumb(avatar);
                contact.setMind(mind);

                contact.setModified(modified);
                contact.setScore(score);
                contact.setTeamId(teamId);

                Common.db.updateContact(contact);

                if (userId == Common.userId) {
                    Common.name = name;
                    Common.teamId = teamId;
                    Common.phoneExt = phone;
                }
                NotifySerivce.updateInfo(userId, name, avatar, mind, teamId);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
