/*
 * Applies the server's reply to a login request. When r is 0, it marks the connection and the app
 * as logged in and saves the account fields to preferences and to Common. It then creates or
 * updates the user's own contact in the database and in ContactManager, flushes the queued
 * outgoing packets and announces the new connection state. Listeners get notifyLogin with the
 * result code on both success and failure.
 */
package com.bralerex.network.worker;

import com.bralerex.common.Common;
import com.bralerex.common.Constant;
import com.bralerex.common.NotifySerivce;
import com.bralerex.common.PrefUtils;
import com.bralerex.common.Utils;
import com.bralerex.manager.ContactManager;
import com.bralerex.model.Contact;
import com.bralerex.network.ConnectionManager;
import com.bralerex.network.Packet;
import com.bralerex.network.PacketSenderThread;

public class PokemonLogin extends ProcessorBase
{
    @Override
    public void process(Packet packet)
    {
        packet.decodeJson();
        try
        {
            int r = packet.getFieldInt("r");

            if (r == 0)
            {
                String name = packet.getFieldString("name");
                // Only name is read as required. Absent optional text fields become null and
                // absent numbers become 0.
                String username = packet.optFieldString("username",null);
                String avatar = packet.optFieldString("avatar",null);
                long userId = packet.optFieldLong("userId",0);
                int score = packet.optFieldInt("score",0);
                String mind = packet.optFieldString("mind",null);
                int teamId = packet.optFieldInt("teamId",0);
                long sessionId = packet.optFieldLong("sessionId",0);

                // These flags are set before the queued packets are flushed below.
                ConnectionManager.loggedInSlaveServer = true;

                Common.isLogin = true;

                PrefUtils.putBoolean(Constant.pref_login,true);
                PrefUtils.putLong(Constant.pref_user_id,userId);
                PrefUtils.putString(Constant.pref_username,username);
                PrefUtils.putString(Constant.pref_name,name);
                // teamId is read as an int but saved with putLong.
                PrefUtils.putLong(Constant.pref_team_id,teamId);
                PrefUtils.putInt(Constant.pref_score,score);
                PrefUtils.putLong(Constant.pref_session_id,sessionId);

                Common.name = name;
                Common.userId = userId;
                Common.username = username;
                Common.teamId = teamId;

                // Common.userId was set just above, so this lookup uses the id from this reply.
                // Both branches write the same fields; the only difference is insert versus
                // update.
                Contact contact = Common.db.getContact(Common.userId);
                if (contact == null)
                {
                    contact = new Contact();
                    contact.setUserId(Common.userId);
                    contact.setName(name);
                    contact.setAvatarThumb(avatar);
                    contact.setUsername(username);
                    contact.setMind(mind);
                    contact.setTeamId(teamId);
                    contact.setScore(score);
                    Common.db.insertContact(contact);
                }else{
                    contact.setUserId(Common.userId);
                    contact.setName(name);
                    contact.setAvatarThumb(avatar);
                    contact.setMind(mind);
                    contact.setUsername(username);
                    contact.setTeamId(teamId);
                    contact.setScore(score);
                    Common.db.updateContact(contact);
                }
                ContactManager.getInstance().addContact(contact);


                // Runs only after the login state and the user's own contact are in place.
                PacketSenderThread.getInstance().sendAllPacketInQueue();

                // logged-in connection state
                Common.appState = Constant.app_state_updating;
                NotifySerivce.appConnectionStateChange();
            }else{
                Utils.log("Login khong thanh cong");
            }

            // Runs for every r value, so listeners see both success and failure codes.
            NotifySerivce.notifyLogin(r);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
