/*
 * Refreshes ContactManager's nearby users from a server list, skipping the current user. When an
 * id is already among the nearby contacts, that contact is reused. Listeners are notified once at
 * the end, even when the list is empty.
 */
package com.bralerex.network.worker;

import com.bralerex.common.Common;
import com.bralerex.common.NotifySerivce;
import com.bralerex.manager.ContactManager;
import com.bralerex.model.Contact;
import com.bralerex.network.Packet;

import org.json.JSONArray;
import org.json.JSONObject;

public class PokemonNearbyUser extends ProcessorBase
{
    @Override
    public void process(Packet packet)
    {
        packet.decodeJson();
        try
        {
            JSONArray arrayUser = packet.getFieldJsonArray("list");

            for (int i = 0; i < arrayUser.length(); i++)
            {
                JSONObject obUser = arrayUser.getJSONObject(i);
                // getLong makes userId required. An entry without it stops the loop, leaves the
                // earlier entries stored and skips the notification.
                long userId = obUser.getLong("userId");
                String phone = obUser.optString("phone", "");
                // The name defaults to the phone, which defaults to an empty string. A missing lat
                // or lng becomes NaN.
                String name = obUser.optString("name", phone);
                String avatar = obUser.optString("avatar");
                String mind = obUser.optString("mind");

                double lat = obUser.optDouble("lat");
                double lng = obUser.optDouble("lng");

                if (userId != Common.userId)
                {
                    // A reused contact has every field below overwritten, and it keeps only the
                    // fields this loop does not set.
                    Contact contact = ContactManager.getInstance().getContactNearBy(userId);
                    if (contact == null)
                    {
                        contact = new Contact();

                    }
                    contact.setUserId(userId);
                    contact.setPhoneNumber(phone);
                    contact.setName(name);
                    contact.setAvatarThumb(avatar);
                    contact.setMind(mind);
                    contact.setLat(lat);
                    contact.setLng(lng);

                    ContactManager.getInstance().addContactNearBy(contact);
                }

            }

            NotifySerivce.notifyGetContactNearby();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
