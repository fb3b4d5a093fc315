/*
 * Turns a comment or reply notification from the server into an AppNotification, but only once
 * both users it names are known locally. The JSON body is decoded, then the sender and the
 * addressed user are checked against the cached contacts. Any unknown id sends the whole packet to
 * WaitForGetUserInfo instead. When both users are known, the notification is shown, stored in
 * AppNotificationManager and broadcast through NotifySerivce, in that order.
 */
package com.bralerex.network.worker;

import com.bralerex.common.Common;
import com.bralerex.common.Constant;
import com.bralerex.common.NotifySerivce;
import com.bralerex.common.WaitForGetUserInfo;
import com.bralerex.manager.AppNotificationManager;
import com.bralerex.manager.ContactManager;
import com.bralerex.model.AppNotification;
import com.bralerex.network.Packet;
import com.bralerex.service.Notification;

import org.json.JSONArray;

public class NotificationHandler extends ProcessorBase
{

    @Override
    public void process(Packet packet)
    {
        packet.decodeJson();
        try
        {
            int type = packet.getFieldInt("type");
            // Any other type value falls through, and the packet has no effect.
            if (type == Constant.notification_comment || type == Constant.notification_reply)
            {
                long notificationId = packet.getFieldLong("notificationId");
                long from = packet.getFieldLong("from");
                String text = packet.getFieldString("text");
                long created = packet.getFieldLong("created");
                long userId = packet.getFieldLong("userId");
                // postId, commentId and read are optional and become 0 when absent, so a
                // notification without a post carries postId 0.
                long postId = packet.optFieldLong("postId", 0);
                long commentId = packet.optFieldLong("commentId", 0);
                int read = packet.optFieldInt("read",0);

                JSONArray listNeedGetInfo = new JSONArray();

                // The current user never needs a lookup. If from and userId are the same unknown
                // id, it is put twice: both 7 gives [7, 7].
                if (from != Common.userId && ContactManager.getInstance().getContact(from) == null)
                {
                    listNeedGetInfo.put(from);
                }
                if (userId != Common.userId && ContactManager.getInstance().getContact(userId) == null)
                {
                    listNeedGetInfo.put(userId);
                }

                if (listNeedGetInfo.length() > 0)
                {
                    // The packet is handed off with a fresh queue index and the missing ids, and
                    // nothing is shown or stored for it here.
                    WaitForGetUserInfo.put(packet, WaitForGetUserInfo.genQueueIndex(), listNeedGetInfo);
                    return;
                }
                else
                {
                    AppNotification notification = new AppNotification();
                    notification.setNotificationId(notificationId);
                    notification.setType(type);
                    notification.setCreated(created);
                    notification.setFrom(from);
                    notification.setUserId(userId);
                    notification.setText(text);
                    notification.setPostId(postId);
                    notification.setCommentId(commentId);
                    notification.setRead(read);

                    Notification.showAppNotification(notification);

                    AppNotificationManager.getInstance().addNotification(notification);
                    NotifySerivce.notifyNewNotification(notification);
                }
            }
        }
        catch (Exception e)
        {
            // Any exception from decoding or from the field getters ends processing of this
            // packet, leaving only a stack trace.
            e.printStackTrace();
        }
    }
}
