/*
 * Merges one packet of phonebook scan results into local contacts. Each entry other than the
 * signed-in user is matched by phone number, inserted if new or partly refreshed if known, and
 * then registered with ContactManager. Only a packet whose done field is 1 tells listeners the
 * scan finished and sets the scan preference back to false.
 */
package com.bralerex.network.worker;

import com.bralerex.common.Common;
import com.bralerex.common.Constant;
import com.bralerex.common.NotifySerivce;
import com.bralerex.common.PrefUtils;
import com.bralerex.manager.ContactManager;
import com.bralerex.model.Contact;
import com.bralerex.network.Packet;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScanPhonebook extends ProcessorBase {

    @Override
    public void process(Packet pk) {
        pk.decodeJson();
        try {

            JSONArray arrayUser = pk.getFieldJsonArray("list");

            for (int i = 0; i < arrayUser.length(); i++) {

                JSONObject obUser = arrayUser.getJSONObject(i);

                // getLong and getString throw when userId or phone is missing. The outer catch
                // then skips the remaining entries and the done check.
                long userId = obUser.getLong("userId");
                String phone = obUser.getString("phone");
                // An entry without a name takes its phone number as the name.
                String name = obUser.optString("name", phone);
                String avatar = obUser.optString("avatar");
                String mind = obUser.optString("mind");
                int relType = obUser.optInt("relType");


                // The signed-in user's own entry is skipped, so it is never stored as a contact.
                if (userId != Common.userId) {
                    Contact contact = Common.db.getContactByPhoneNumber(phone);
                    if (contact == null) {
                        contact = new Contact();
                        contact.setUserId(userId);
                        contact.setPhoneNumber(phone);
                        contact.setName(name);
                        contact.setAvatarThumb(avatar);
                        contact.setMind(mind);
                        contact.setRelType(relType);

                        Common.db.insertContact(contact);
                    } else {
                        // For a known contact the stored name is kept and the avatar is filled
                        // only when none is stored. The user id, phone, relation type and mind are
                        // overwritten.
                        contact.setUserId(userId);
                        contact.setPhoneNumber(phone);
                        contact.setRelType(relType);

                        if (contact.getAvatarThumb() == null || contact.getAvatarThumb().isEmpty()) {
                            contact.setAvatarThumb(avatar);
                        }
                        contact.setMind(mind);

                        Common.db.updateContact(contact);

                    }

                    ContactManager.getInstance().addContact(contact);
                }

            }

            if (pk.getFieldInt("done") == 1) {
                NotifySerivce.notifyScanPhonebookComplete();
                PrefUtils.putBoolean(Constant.pref_scan_phonebook, false);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
