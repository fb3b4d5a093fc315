/*
 * Checks the chat rules at the storage level, without any screen. Each packet is built as server
 * JSON, handed straight to the worker registered for its service type, and the result is read back
 * from Common.db. Each test first sets Common.userId and, where it needs them, stores contacts so
 * the workers know every sender. The cases cover the type and status given on receipt, the sent,
 * delivered and seen marks, conversation order by modified time, packets from an unknown user
 * waiting for the profile, and date formatting and distance.
 */
package com.bralerex;

import com.bralerex.activity.StartActivity;
import com.bralerex.common.Common;
import com.bralerex.common.DateTimeUtils;
import com.bralerex.common.Utils;
import com.bralerex.model.Contact;
import com.bralerex.model.Conversation;
import com.bralerex.model.Message;
import com.bralerex.network.Packet;
import com.bralerex.network.ServiceType;
import com.bralerex.network.worker.ProcessorBase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the chat jobs rest on: message status steps and marks, the type shift, parking, ordering. */
public class ChatRulesTest extends AppTestBase {
    /**
     * User ids for the tests: ME is the signed-in user, and MISTY and BROCK are the peers whose
     * ids also serve as conversation ids.
     */
    static final long ME = 1, MISTY = 2, BROCK = 3;

    /** A packet from the server, handed to its worker as SlaveHandler does. */
    static void deliver(ServiceType type, JSONObject body) {
        // The body is set and encoded on the packet before the worker is looked up by the type's
        // value, so process receives the same kind of packet it would get off the network.
        Packet packet = new Packet(type);
        packet.setJsonData(body);
        packet.encodeJson();
        ProcessorBase.mapProcessors.get(type.getValue()).process(packet);
    }

    static JSONObject message(long from, long to, int type, long msgId, long created, String text) throws Exception {
        // The sender fills both from and senderId, and the size and position fields are zero, so
        // only type, ids, time and text vary between calls.
        return new JSONObject().put("from", from).put("to", to).put("senderId", from).put("conType", 0)
                .put("type", type).put("msgId", msgId).put("created", created).put("text", text)
                .put("width", 0).put("height", 0).put("lat", 0).put("lng", 0);
    }

    /** Signed in as ME, with my own contact (as the login stores it) and two known users. */
    static void signedInWithContacts() {
        // The user id is set before any packet is delivered, so the workers can tell my own
        // messages (from ME) from a peer's.
        Common.userId = ME;
        for (long id : new long[]{ME, MISTY, BROCK}) {
            Contact contact = new Contact();
            contact.setUserId(id);
            contact.setName("user" + id);
            Common.db.insertContact(contact);
        }
    }

    /** A stored message of conversation conId, from sender. */
    static void stored(long conId, long sender, long msgId, long created, int status) {
        // For my own message the receiver is the conversation, and for a peer's it is ME; e.g.
        // stored(MISTY, MISTY, 41, ...) builds Message(2, 1, 2).
        Message message = new Message(sender, sender == ME ? conId : ME, sender);
        message.setConId(conId);
        message.setMsgId(msgId);
        message.setCreate(created);
        // Type 2 is the same type these tests use for every text message.
        message.setMsgType(2);
        message.setStatus(status);
        message.setText("m" + msgId);
        Common.db.insertMessage(message);
    }

    static int status(long msgId) {
        // Reads the status back from the database; a message that was never stored makes
        // getMessage return null and this throws.
        return Common.db.getMessage(msgId).getStatus();
    }

    @Test
    public void receivedTypesShiftByOneAndMyOtherDeviceKeepsItsOwn() throws Exception {
        signedInWithContacts();
        // A peer's type 4 is stored as 5, in conversation MISTY with status 0, and the
        // conversation is marked as the receiver's.
        deliver(ServiceType.MESSAGE, message(MISTY, ME, 4, 11, 1000, "sticker"));
        Message got = Common.db.getMessage(11);
        assertEquals("5 2 0", got.getMsgType() + " " + got.getConId() + " " + got.getStatus());
        assertTrue(Common.db.getConversation(MISTY, 0).isReceiver());

        // The same user sending from another device keeps type 2 and is stored with status 1. The
        // conversation keeps the single unread from Misty, and the receiver flag goes back to
        // false.
        deliver(ServiceType.MESSAGE, message(ME, MISTY, 2, 12, 2000, "from my phone"));
        got = Common.db.getMessage(12);
        assertEquals("2 2 1", got.getMsgType() + " " + got.getConId() + " " + got.getStatus());
        Conversation conversation = Common.db.getConversation(MISTY, 0);
        assertEquals(1, conversation.getUnread());
        assertFalse(conversation.isReceiver());
    }

    @Test
    public void sentThenDeliveredOnlyMovesForwardAndSeenMarksThePeersMessages() throws Exception {
        signedInWithContacts();
        // Message 22 is the conversation's last message, so only its sent report may set the
        // conversation's lastCreatedMsg.
        Conversation conversation = new Conversation();
        conversation.setConId(MISTY);
        conversation.setLastMsgId(22);
        Common.db.insertConversation(conversation);
        stored(MISTY, ME, 21, 10, 0);
        stored(MISTY, ME, 22, 20, 0);
        stored(MISTY, MISTY, 41, 150, 0);
        stored(BROCK, ME, 31, 150, 1);
        // a history page for a chat with no local row yet is stored all the same
        deliver(ServiceType.CLOUD_MESSAGE, new JSONObject().put("conId", BROCK).put("conType", 0)
                .put("list", new JSONArray().put(message(BROCK, ME, 2, 32, 140, "page"))));
        // Brock's paged message is stored with status 0 even though there is no Brock conversation
        // row.
        assertEquals(0, status(32));

        // The sent report moves 21 to status 1 and gives it the server time 100. Because 21 is not
        // the conversation's last message, lastCreatedMsg stays 0.
        deliver(ServiceType.MESSAGE_REPORT_SENT, new JSONObject().put("msgId", 21).put("created", 100));
        assertEquals(1, status(21));
        assertEquals(100, Common.db.getMessage(21).getCreate());
        assertEquals(0, Common.db.getConversation(MISTY, 0).getLastCreatedMsg());
        deliver(ServiceType.MESSAGE_REPORT_SENT, new JSONObject().put("msgId", 22).put("created", 200));
        // A repeated report for 22 must not move its time from 200 to 999, since status only moves
        // forward.
        deliver(ServiceType.MESSAGE_REPORT_SENT, new JSONObject().put("msgId", 22).put("created", 999));
        assertEquals(200, Common.db.getMessage(22).getCreate());
        conversation = Common.db.getConversation(MISTY, 0);
        assertEquals(1, conversation.getStatus());
        assertEquals(200, conversation.getLastCreatedMsg());

        JSONObject report = new JSONObject().put("conId", MISTY).put("conType", 0);
        // The same JSON object is reused, and each put replaces the mark. At 100, message 21
        // (created 100) is delivered but 22 (created 200) is not, so the conversation stays at
        // status 1.
        deliver(ServiceType.MESSAGE_REPORT_DELIVERY, report.put("lastCreatedMsgDelivered", 100));
        assertEquals(2, status(21));
        assertEquals(1, status(22));
        assertEquals(1, Common.db.getConversation(MISTY, 0).getStatus());
        // A lower mark of 50 arriving late must not lower the stored delivered mark of 100.
        deliver(ServiceType.MESSAGE_REPORT_DELIVERY, report.put("lastCreatedMsgDelivered", 50));
        assertEquals(100, Common.db.getConversation(MISTY, 0).getLastCreatedMsgDelivered());
        // A mark of 200 covers 22 and moves the conversation to 2. Misty's own message 41 and
        // Brock's 31 are left alone.
        deliver(ServiceType.MESSAGE_REPORT_DELIVERY, report.put("lastCreatedMsgDelivered", 200));
        assertEquals(2, status(22));
        assertEquals(2, Common.db.getConversation(MISTY, 0).getStatus());
        assertEquals(0, status(41));
        assertEquals(1, status(31));

        deliver(ServiceType.MESSAGE, message(BROCK, ME, 2, 51, 300, "yo"));
        // Seen-all on Misty's conversation clears its unread count, sets the seen mark to 200 and
        // moves her message 41 to 1. It leaves my delivered 22 at 2 and does not touch Brock's
        // conversation or message 51.
        Common.db.updateConversationSeenAll(Common.db.getConversation(MISTY, 0));
        conversation = Common.db.getConversation(MISTY, 0);
        assertEquals(0, conversation.getUnread());
        assertEquals(200, conversation.getLastCreatedMsgSeen());
        assertEquals(1, status(41));
        assertEquals(2, status(22));
        assertEquals(0, status(51));
        assertEquals(1, Common.db.getConversation(BROCK, 0).getUnread());

        // the history sync works its statuses out of the same marks: delivered 200, seen 200
        JSONArray history = new JSONArray();
        // Each row is sender, msgId, created. With both marks at 200: 61 (mine, 190) is delivered
        // (2), 62 (mine, 210) is sent (1), 63 (Misty's, 195) is seen (1) and 64 (Misty's, 205)
        // stays 0.
        for (long[] m : new long[][]{{ME, 61, 190}, {ME, 62, 210}, {MISTY, 63, 195}, {MISTY, 64, 205}}) {
            history.put(message(m[0], m[0] == ME ? MISTY : ME, 2, m[1], m[2], "h"));
        }
        deliver(ServiceType.CLOUD_MESSAGE, new JSONObject().put("conId", MISTY).put("conType", 0).put("list", history));
        assertEquals("2 1 1 0", status(61) + " " + status(62) + " " + status(63) + " " + status(64));
        // The sync time becomes 210, the newest created time in the page.
        assertEquals(210, Common.db.getConversation(MISTY, 0).getLastSync());
    }

    @Test
    public void conversationsStayNewestFirstAndALateMessageDoesNotMoveOneUp() throws Exception {
        signedInWithContacts();
        // Misty's conversation is modified at 1000 and then 1500, and Brock's at 2000, so Brock's
        // comes first.
        deliver(ServiceType.MESSAGE, message(MISTY, ME, 2, 1, 1000, "a"));
        deliver(ServiceType.MESSAGE, message(BROCK, ME, 2, 2, 2000, "b"));
        deliver(ServiceType.MESSAGE, message(MISTY, ME, 2, 3, 1500, "c"));
        assertEquals(BROCK, Common.db.getListConversation().get(0).getConId());
        // An older message (900) is stored but does not pull modified back from 1500.
        deliver(ServiceType.MESSAGE, message(MISTY, ME, 2, 4, 900, "late"));
        assertEquals(1500, Common.db.getConversation(MISTY, 0).getModified());
        deliver(ServiceType.MESSAGE, message(MISTY, ME, 2, 5, 3000, "d"));
        List<Conversation> list = Common.db.getListConversation();
        assertEquals(MISTY, list.get(0).getConId());
        assertEquals(BROCK, list.get(1).getConId());
        // Reversing the list and sorting again must put Misty's conversation (modified 3000) back
        // on top.
        List<Conversation> shuffled = new ArrayList<>(list);
        Collections.reverse(shuffled);
        assertEquals(MISTY, Utils.sortConversation(shuffled).get(0).getConId());
    }

    @Test
    public void packetsFromAnUnknownUserWaitForTheProfileThenReplay() throws Exception {
        Peer misty = new Peer("fb-199", "Misty", 10, 106);
        Common.userId = new Peer("fb-198", "Ash", 10, 106).userId;
        Common.isLogin = true;
        // No contact exists for Misty, so both packets are held back: neither message nor
        // conversation is stored.
        deliver(ServiceType.MESSAGE, message(misty.userId, Common.userId, 2, 71, 1000, "one"));
        deliver(ServiceType.MESSAGE, message(misty.userId, Common.userId, 2, 72, 2000, "two"));
        assertNull(Common.db.getMessage(71));
        assertNull(Common.db.getConversation(misty.userId, 0));
        // the app starts again and its link comes up: the profile requests go out, then the packets replay
        Robolectric.buildActivity(StartActivity.class).setup();
        idleUntil(() -> Common.db.getListMessage(misty.userId, 0).size() == 2);
        assertEquals("Misty", Common.db.getContact(misty.userId).getName());
        assertEquals("one", Common.db.getListMessage(misty.userId, 0).get(0).getText());
        assertEquals(2, Common.db.getConversation(misty.userId, 0).getUnread());
        // The replay adds only Misty as a contact using the app.
        assertEquals(1, Common.db.getListAllContactUseApp().size());
    }

    @Test
    public void storedDatesReadBackAndDistanceIsFromTheSender() {
        Calendar when = Calendar.getInstance();
        when.set(2020, Calendar.MARCH, 5, 9, 7, 0);
        // The stored form is year-month-day with 24-hour time to the second, as the next assertion
        // shows.
        String stored = DateTimeUtils.getStringDateTime(when.getTimeInMillis());
        assertEquals("2020-03-05 09:07:00", stored);
        assertEquals("09:07", DateTimeUtils.getHourMinuteTime(when.getTimeInMillis()));
        assertEquals("Mar 5, 2020", DateTimeUtils.getConversationShortDate(stored, app()));
        // An empty stored date gives an empty short date instead of failing.
        assertEquals("", DateTimeUtils.getConversationShortDate("", app()));

        Common.lat = 10;
        Common.lng = 106;
        Message message = new Message();
        // Being 0.01 degree of latitude north of the device at (10, 106) gives about 1.1 km,
        // asserted as 1106 m within 5 m.
        message.setMsgLat(10.01);
        message.setMsgLng(106);
        message.calcDistanceToMe();
        assertEquals(1106, message.getDistanceToMe(), 5);
    }
}
