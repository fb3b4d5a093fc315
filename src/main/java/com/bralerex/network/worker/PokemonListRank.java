/*
 * Builds the ranking list for one ranking type. The list holds the top entries from the packet,
 * plus the current user at the end when ranked below tenth. Before the list is built, the current
 * user's rank and score from the packet are written onto their contact from ContactManager.
 */
package com.bralerex.network.worker;

import com.bralerex.common.Common;
import com.bralerex.common.NotifySerivce;
import com.bralerex.manager.ContactManager;
import com.bralerex.model.Contact;
import com.bralerex.network.Packet;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PokemonListRank extends ProcessorBase
{
    @Override
    public void process(Packet packet)
    {
        packet.decodeJson();
        try
        {
            int type = packet.getFieldInt("type");

            JSONArray array = packet.getFieldJsonArray("top10");
            int myRank = packet.getFieldInt("myRank");
            int myScore = packet.getFieldInt("myScore");

            Contact myContact = ContactManager.getInstance().getContact(Common.userId);
            myContact.setRank(myRank);
            myContact.setScore(myScore);

            ArrayList<Contact> list = new ArrayList<>();

            for (int i = 0; i < array.length(); i++)
            {
                JSONObject obUser = array.getJSONObject(i);
                Contact contact = new Contact();
                // userId is read with getLong, so an entry without it throws and no ranking is
                // sent. The name falls back to the phone number, which itself defaults to an empty
                // string.
                contact.setUserId(obUser.getLong("userId"));
                contact.setPhoneNumber(obUser.optString("phone", ""));
                contact.setName(obUser.optString("name", contact.getPhoneNumber()));
                contact.setAvatarThumb(obUser.optString("avatar"));
                contact.setMind(obUser.optString("mind"));
                contact.setLat(obUser.optDouble("lat"));
                contact.setLng(obUser.optDouble("lng"));
                contact.setScore(obUser.optInt("score"));
                contact.setRank(obUser.optInt("rank"));

                list.add(contact);
            }
            // Example: myRank 25 adds the user as an eleventh entry, while myRank 4 or 0 adds
            // nothing.
            if(myContact.getRank() > 10){
                list.add(myContact);
            }

            NotifySerivce.notifyGetRank(type, list);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
