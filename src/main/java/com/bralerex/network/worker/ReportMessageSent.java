/*
 * Handles a sent confirmation for one message by putting the server's creation time into the
 * message's timestamp and display strings. A stored message still at status 0 moves to status 1
 * and is saved. Its conversation is updated too when that message is the conversation's last one
 * and the conversation is also at status 0. Otherwise the message is looked up in MessageManager
 * and set to status 2 with no database write. Both paths send a sent report through NotifySerivce.
 */
package com.bralerex.network.worker;

import com.bralerex.common.Common;
import com.bralerex.common.DateTimeUtils;
import com.bralerex.common.NotifySerivce;
import com.bralerex.manager.MessageManager;
import com.bralerex.model.Conversation;
import com.bralerex.model.Message;
import com.bralerex.network.Packet;

public class ReportMessageSent extends ProcessorBase {

    @Override
    public void process(Packet pk) {
        pk.decodeJson();

        try {
            long msgId = pk.getFieldLong("msgId");
            long created = pk.getFieldLong("created");

            Message msg = Common.db.getMessage(msgId);
            // A missing message, or one that is no longer at status 0, takes the else branch,
            // which looks in MessageManager instead.
            if (msg != null && msg.getStatus() == 0) {
                msg.setCreate(created);
                msg.setDatetime(DateTimeUtils.getStringDateTime(created));
                msg.setShortDate(DateTimeUtils.getHourMinuteTime(created));

                msg.setStatus(1);
                Common.db.updateMessage(msg);

                Conversation con = Common.db.getConversation(msg.getConId(), msg.getConType());

                if (con != null && con.getLastMsgId() == msgId && con.getStatus() == 0) {

                    con.setLastMsgId(msgId);
                    con.setStatus(1);
                    con.setModified(created);
                    // Keeps lastCreatedMsg from moving backwards: a stored 900 with created 800
                    // stays 900.
                    if (con.getLastCreatedMsg() < created) {
                        con.setLastCreatedMsg(created);
                    }
                    con.setDatetime(DateTimeUtils.getStringDateTime(created));
                    con.setShortDate(DateTimeUtils.getHourMinuteTime(created));
                    Common.db.updateConversation(con);

                    NotifySerivce.updateConversation(con.getConId(), con.getType());
                }

                NotifySerivce.reportMsgSent(msgId, msg.getConId(), msg.getConType(), created);


            } else {
                Message msg2 = MessageManager.getInstance().getMessage(msgId);
                if (msg2 != null) {

                    msg2.setCreate(created);
                    msg2.setDatetime(DateTimeUtils.getStringDateTime(created));
                    msg2.setShortDate(DateTimeUtils.getHourMinuteTime(created));

                    msg2.setStatus(2);

                    NotifySerivce.reportMsgSent(msgId, msg2.getConId(), msg2.getConType(), created);

                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
