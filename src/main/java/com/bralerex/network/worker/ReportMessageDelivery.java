/*
 * Handles a delivery report for one conversation: it decodes the packet JSON and reads the
 * delivered-up-to value, the conversation id and the conversation type. If the stored conversation
 * lags behind that value, it moves the conversation forward, marks its messages delivered in the
 * database and notifies listeners. Any exception is caught and printed.
 */
package com.bralerex.network.worker;

import com.bralerex.common.Common;
import com.bralerex.common.NotifySerivce;
import com.bralerex.model.Conversation;
import com.bralerex.network.Packet;

public class ReportMessageDelivery extends ProcessorBase {

    @Override
    public void process(Packet pk) {
        pk.decodeJson();

        try {
            long lastCreatedMsgDelivered = pk.getFieldLong("lastCreatedMsgDelivered");
            long conId = pk.getFieldLong("conId");
            int conType = pk.getFieldInt("conType");


            Conversation cv = Common.db.getConversation(conId, conType);
            // Only a strictly larger value advances the marker, so a repeated or older report
            // changes nothing. For example, stored 500 and received 500 is skipped.
            if (cv != null && cv.getLastCreatedMsgDelivered() < lastCreatedMsgDelivered) {
                cv.setLastCreatedMsgDelivered(lastCreatedMsgDelivered);
                if (lastCreatedMsgDelivered == cv.getLastCreatedMsg()) {
                    cv.setStatus(2);
                }
                Common.db.updateConversation(cv);
                Common.db.updateMessageDelivered(conId, conType, lastCreatedMsgDelivered);

                NotifySerivce.updateConversation(cv.getConId(), cv.getType());
                NotifySerivce.reportMsgDilivery(lastCreatedMsgDelivered, conId, conType);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
