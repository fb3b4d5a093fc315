/*
 * Handles incoming push messages by parsing the bundle's JSON "data" and numeric "serviceType",
 * then branching on message, call-status or notification service types. Chat messages and comment
 * or reply notifications first check every other user id they mention against ContactManager. If
 * any is unknown, the payload is wrapped in a Packet and parked with WaitForGetUserInfo under a
 * fresh queue index, after a connection attempt. Otherwise a text message is written to Common.db
 * with its conversation row inserted or updated and a notification shown, or an AppNotification is
 * built and shown directly.
 */
package com.bralerex.gcm;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.bralerex.common.Common;
import com.bralerex.common.Constant;
import com.bralerex.common.DateTimeUtils;
import com.bralerex.common.Utils;
import com.bralerex.common.WaitForGetUserInfo;
import com.bralerex.manager.ContactManager;
import com.bralerex.model.AppNotification;
import com.bralerex.model.Conversation;
import com.bralerex.model.Message;
import com.bralerex.network.ConnectionManager;
import com.bralerex.network.Packet;
import com.bralerex.network.ServiceType;
import com.bralerex.service.Notification;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyGcmListenerService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
        Utils.log("MyGcmListenerService: data=" + data.toString());
        try {
            // Both bundle values are read as strings; a missing or malformed "data" or
            // "serviceType" throws here and ends up in the catch below with nothing stored.
            JSONObject obData = new JSONObject(data.getString("data"));
            short serviceType = new Short(data.getString("serviceType"));
            if (serviceType == ServiceType.MESSAGE.getValue()) {
                long fromId = obData.getLong("from");
                long to = obData.getLong("to");
                long senderId = obData.getLong("senderId");
                int conType = obData.getInt("conType");
                int type = obData.getInt("type");
                long msgId = obData.getLong("msgId");
                long created = obData.getLong("created");
                // The conversation id is the other party: the recipient when Common.userId sent
                // it, otherwise the sender, e.g. from=7, to=3 with Common.userId=7 gives conId 3.
                long conId;
                if (fromId == Common.userId) {
                    conId = to;
                } else {
                    conId = fromId;
                }
                // Messages not sent from Common.userId shift the payload type up by one before the
                // switch, e.g. a type of 5 is matched as 6.
                if (fromId != Common.userId) {
                    type += 1;
                }
                // getContact also checks the database and caches a hit, so only ids found in
                // neither place are listed; the same id can be listed twice, for example when
                // senderId equals fromId, because JSONArray keeps duplicates.
                JSONArray listNeedGetInfo = new JSONArray();
                if (fromId != Common.userId) {
                    if (ContactManager.getInstance().getContact(fromId) == null) {
                        listNeedGetInfo.put(fromId);
                    }
                }
                if (to != Common.userId) {
                    if (ContactManager.getInstance().getContact(to) == null) {
                        listNeedGetInfo.put(to);
                    }
                }
                if (senderId != Common.userId) {
                    if (ContactManager.getInstance().getContact(senderId) == null) {
                        listNeedGetInfo.put(senderId);
                    }
                }
                // Unknown users: queue the packet until their info has been fetched
                if (listNeedGetInfo.length() > 0) {
                    ConnectionManager.connectIfNotConnected();
                    Packet packet = new Packet(ServiceType.MESSAGE);
                    packet.setJsonData(obData);
                    long queueIndex = WaitForGetUserInfo.genQueueIndex();
                    WaitForGetUserInfo.put(packet, queueIndex, listNeedGetInfo);
                } else {
                    // Only the two text types are stored; any other type falls to default, yet the
                    // notification below is still shown.
                    switch (type) {
                        case Constant.type_msg_text_sent:
                        case Constant.type_msg_text_to:
                            String text = obData.getString("text");
                            Message message = new Message(fromId, to, senderId);
                            message.setMsgId(msgId);
                            message.setText(text);
                            message.setCreate(created);
                            message.setDatetime(DateTimeUtils.getStringDateTime(created));
                            message.setShortDate(DateTimeUtils.getHourMinuteTime(created));
                            // Status 1 marks a message sent by Common.userId and 0 any other
                            // sender.
                            if (senderId == Common.userId) {
                                message.setStatus(1);
                            } else {
                                message.setStatus(0);
                            }
                            message.setMsgType(type);
                            message.setConType(conType);
                            message.setModified(created);
                            message.setConId(conId);
                            Common.db.insertMessage(message);

                            // The conversation is looked up by conId and conType together; when
                            // absent a new one is built and the flag decides insert versus update
                            // after the fields are set.
                            Conversation conversation = Common.db.getConversation(conId, conType);
                            boolean isInsert = false;
                            if (conversation == null) {
                                conversation = new Conversation();
                                isInsert = true;
                            }
                            conversation.setConId(conId);
                            conversation.setText(text);
                            conversation.setLastMsgType(type);
                            conversation.setType(conType);
                            conversation.setStatus(1);
                            conversation.setLastSenderId(senderId);
                            conversation.setDatetime(message.getDatetime());
                            // Modified only moves forward, so a late push cannot rewind it: with
                            // modified 2000 and created 1500 it stays 2000.
                            if (created > conversation.getModified()) {
                                conversation.setModified(created);
                            }
                            // Unread grows by one for each stored text message, whichever side
                            // sent it.
                            conversation.setUnread(conversation.getUnread() + 1);
                            conversation.setLastMsgId(msgId);
                            if (isInsert) {
                                Common.db.insertConversation(conversation);
                            } else {
                                Common.db.updateConversation(conversation);
                            }

                            break;

                        default:
                            break;
                    }
                    Notification.showNotification();
                }
            } else if (serviceType == ServiceType.CALL_STATUS.getValue()) {
                // optInt yields 0 when "status" is absent, so only an explicit status of 1
                // triggers a connection.
                int status = obData.optInt("status");
                if (status == 1) {
                    ConnectionManager.connectIfNotConnected();
                }
            } else if (serviceType == ServiceType.NOTIFICATION.getValue()) {
                int type = obData.getInt("type");
                // Notification types other than comment and reply are ignored.
                if (type == Constant.notification_comment || type == Constant.notification_reply) {
                    long notificationId = obData.getLong("notificationId");
                    long fromId = obData.getLong("from");
                    String text = obData.getString("text");
                    long created = obData.getLong("created");
                    long userId = obData.getLong("userId");
                    // postId, commentId and read use opt getters and default to 0 when missing,
                    // while the fields above use get getters that throw and abort handling.
                    long postId = obData.optLong("postId");
                    long commentId = obData.optLong("commentId");
                    int read = obData.optInt("read");

                    JSONArray listNeedGetInfo = new JSONArray();
                    if (fromId != Common.userId) {
                        if (ContactManager.getInstance().getContact(fromId) == null) {
                            listNeedGetInfo.put(fromId);
                        }
                    }
                    if (userId != Common.userId) {
                        if (ContactManager.getInstance().getContact(userId) == null) {
                            listNeedGetInfo.put(userId);
                        }
                    }
                    // Same deferral as for messages, checking only the "from" and "userId" ids.
                    if (listNeedGetInfo.length() > 0) {
                        ConnectionManager.connectIfNotConnected();
                        Packet packet = new Packet(ServiceType.NOTIFICATION);
                        packet.setJsonData(obData);
                        long queueIndex = WaitForGetUserInfo.genQueueIndex();
                        WaitForGetUserInfo.put(packet, queueIndex, listNeedGetInfo);
                    } else {
                        AppNotification appNotification = new AppNotification();
                        appNotification.setNotificationId(notificationId);
                        appNotification.setType(type);
                        appNotification.setCreated(created);
                        appNotification.setFrom(fromId);
                        appNotification.setUserId(userId);
                        appNotification.setText(text);
                        appNotification.setPostId(postId);
                        appNotification.setCommentId(commentId);
                        appNotification.setRead(read);
                        Notification.showAppNotification(appNotification);
                    }
                }
            }

        } catch (Exception e) {
            // Any exception from parsing or storage stops this push after printing its stack
            // trace; it is not retried.
            e.printStackTrace();
        }
    }
}
