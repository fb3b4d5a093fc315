/*
 * Robolectric tests for the push path: payloads are fed to the app's GCM listener service, or sent
 * by simulated peers through the server, and the tests check what lands in Common.db, which
 * notifications are posted under which ids, and which screen each notification opens. push builds
 * the intent the platform would deliver and runs the service's start command on the test thread;
 * tap fires a notification's PendingIntent and reads the activity the app then starts. Static
 * fields in Common, such as the user id, the login flag, the visible-notification flag and the
 * user's name, are set by one path and read by another, so the tests check them directly.
 */
package com.bralerex;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bralerex.activity.ChatActivity;
import com.bralerex.activity.HomeActivity;
import com.bralerex.activity.PokemonListCommentActivity;
import com.bralerex.activity.PublicChatActivity;
import com.bralerex.common.Common;
import com.bralerex.common.Constant;
import com.bralerex.common.PrefUtils;
import com.bralerex.gcm.MyGcmListenerService;
import com.bralerex.go.chat.R;
import com.bralerex.gcm.RegisterGCMService;
import com.bralerex.model.Conversation;
import com.bralerex.model.Message;
import com.bralerex.network.ConnectionManager;
import com.bralerex.network.ServiceType;
import com.google.android.gms.iid.InstanceID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J31–J34, J36: push registration and handling, system notifications and their taps, background pushes. */
public class PushTest extends AppTestBase {
    /**
     * Fixed ids of the chat summary and public-chat notifications. Comment notifications are
     * looked up by post id, and reply notifications by comment id.
     */
    private static final int SUMMARY = 12345653, PUBLIC_CHAT = 22345654;

    /** A GCM push as Play services hands it to the app's listener service. */
    private static void push(ServiceType type, JSONObject data) {
        // The intent carries from as the configured sender id, serviceType as the enum's numeric
        // value in text, and data as serialized JSON.
        Intent intent = new Intent(app(), MyGcmListenerService.class).putExtra("from", Constant.gcm_default_sender_id)
                .putExtra("serviceType", String.valueOf(type.getValue())).putExtra("data", data.toString());
        // startCommand runs onStartCommand with start id 1 on the test thread, so a push from a
        // known sender is stored before push returns.
        Robolectric.buildService(MyGcmListenerService.class, intent).create().startCommand(0, 1);
    }

    private static JSONObject message(long from, long to, int type, long msgId, String text) throws Exception {
        // senderId repeats from, and conType 0 files the message as a one-to-one chat; created is
        // the current time.
        return new JSONObject().put("from", from).put("to", to).put("senderId", from).put("conType", 0)
                .put("type", type).put("msgId", msgId).put("created", System.currentTimeMillis()).put("text", text);
    }

    private static Notification shown(int id) {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /** The user taps the notification: Android sends its content intent. */
    private static Intent tap(Notification notification) throws Exception {
        // send fires the PendingIntent the way a tap does, and the started activity is then read
        // from the shadow application.
        notification.contentIntent.send();
        return shadowOf(app()).getNextStartedActivity();
    }

    private static List<Message> messages(long conId) {
        // The second argument is the conversation type: 0 for one-to-one, as the group check below
        // calls it with 1.
        return Common.db.getListMessage(conId, 0);
    }

    @Test
    public void homeRegistersForPushOnce() throws Exception {
        signIn("fb-310", "Ash", 10.5, 106.7);
        // The first home screen starts the registration service.
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(RegisterGCMService.class.getName(), started.getComponent().getClassName());
        // handleIntent runs onHandleIntent on the test thread; the token is then polled from
        // preferences.
        Robolectric.buildIntentService(RegisterGCMService.class, started).create().handleIntent();
        idleUntil(() -> PrefUtils.getString(Constant.pref_gcm_register_id, null) != null);
        assertTrue(PrefUtils.getBoolean(Constant.pref_gcm_register, false));
        String token = PrefUtils.getString(Constant.pref_gcm_register_id, null);
        // The saved token equals the InstanceID token for the same sender and the GCM scope.
        assertEquals(InstanceID.getInstance(app()).getToken(Constant.gcm_default_sender_id, "GCM", null), token);
        // A second home screen, opened after registration is recorded, starts no further service.
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void gcmMessageIsStoredAndNotified() throws Exception {
        signIn("fb-320", "Ash", 10.5, 106.7);
        Peer misty = new Peer("peer-320", "Misty", 10.5, 106.7);
        // Unknown sender: the push is parked, USER_INFO fetches her, and the message is replayed.
        push(ServiceType.MESSAGE, message(misty.userId, Common.userId, 2, 7, "first"));
        idleUntil(() -> shown(SUMMARY) != null);
        assertEquals("first", messages(misty.userId).get(0).getText());
        assertEquals("Misty", Common.db.getContact(misty.userId).getName());
        // The sender is now a known contact, so this push is stored at once and can be read
        // without waiting.
        push(ServiceType.MESSAGE, message(misty.userId, Common.userId, 2, 8, "second"));
        List<Message> stored = messages(misty.userId);
        assertEquals(2, stored.size());
        assertEquals("second", stored.get(1).getText());
        // An incoming type 2 is stored as type 3; the next test shows this shift is skipped for
        // the user's own messages.
        assertEquals(3, stored.get(1).getMsgType());
        Conversation conversation = Common.db.getConversation(misty.userId, 0);
        // Both pushes count as unread, and the conversation's preview text is the latest message.
        assertEquals(2, conversation.getUnread());
        assertEquals("second", conversation.getText());
        Notification summary = shown(SUMMARY);
        // number on the summary counts the unread messages, here 2.
        assertEquals(2, summary.number);
        assertEquals("Misty", summary.extras.getString(Notification.EXTRA_TITLE_BIG));
    }

    @Test
    public void gcmRules() throws Exception {
        signIn("fb-321", "Ash", 10.5, 106.7);
        Peer misty = new Peer("peer-321", "Misty", 10.5, 106.7);
        // A first message makes the peer a known contact, so the later pushes are handled at once.
        push(ServiceType.MESSAGE, message(misty.userId, Common.userId, 2, 1, "hi"));
        idleUntil(() -> shown(SUMMARY) != null);
        // Sent by me from another device: no type shift, status 1, filed under the other user.
        push(ServiceType.MESSAGE, message(Common.userId, misty.userId, 2, 2, "mine"));
        // Index 1 follows the first "hi", though this message was sent by the user and addressed
        // to the peer.
        Message mine = messages(misty.userId).get(1);
        assertEquals(2, mine.getMsgType());
        assertEquals(1, mine.getStatus());
        // A sticker (type 4 → 5) is not stored.
        push(ServiceType.MESSAGE, message(misty.userId, Common.userId, 4, 3, "sticker"));
        assertEquals(2, messages(misty.userId).size());
        // A message of a group conversation (conType 1) is filed under that type.
        push(ServiceType.MESSAGE, message(misty.userId, Common.userId, 2, 4, "group").put("conType", 1));
        assertEquals("group", Common.db.getListMessage(misty.userId, 1).get(0).getText());
        // Only notification types 0 and 1 are handled.
        push(ServiceType.NOTIFICATION, new JSONObject().put("type", 2).put("notificationId", 1).put("from", misty.userId)
                .put("text", "near").put("created", 1).put("userId", Common.userId).put("postId", 99));
        // A type 2 notification posts nothing under its post id.
        assertNull(shown(99));
        push(ServiceType.NOTIFICATION, new JSONObject().put("type", 0).put("notificationId", 2).put("from", misty.userId)
                .put("text", "nice").put("created", 1).put("userId", Common.userId).put("postId", 98));
        // Type 0 is posted under its post id, with the push text as the notification text.
        assertEquals("nice", shown(98).extras.getString(Notification.EXTRA_TEXT));
        // A reply (type 1) shows under its comment id and opens the post's comments.
        push(ServiceType.NOTIFICATION, new JSONObject().put("type", 1).put("notificationId", 3).put("from", misty.userId)
                .put("text", "thanks").put("created", 1).put("userId", Common.userId).put("postId", 98).put("commentId", 97));
        assertEquals(98, tap(shown(97)).getLongExtra("postId", 0));
        // A closed link (no auto-reconnect while not logged in) is opened again by a call status 1.
        Common.isLogin = false;
        server.dropConnections();
        // Waits until the link has actually dropped, so the reconnect below is caused by the push.
        idleUntil(() -> !ConnectionManager.slaveClient.isConnected());
        push(ServiceType.CALL_STATUS, new JSONObject().put("status", 1));
        // Call status 1 reconnects and logs in again even though isLogin is false.
        idleUntil(() -> ConnectionManager.loggedInSlaveServer);
    }

    @Test
    public void notificationsOpenTheirScreens() throws Exception {
        signIn("fb-330", "Ash", 10.5, 106.7);
        long me = Common.userId;
        Peer misty = new Peer("peer-330", "Misty", 10.5, 106.7);
        misty.send(ServiceType.MESSAGE, new JSONObject().put("to", me).put("conType", 0).put("type", 2)
                .put("msgId", 1).put("text", "hello"));
        // A direct message from a peer, not a push, also raises the summary notification.
        idleUntil(() -> shown(SUMMARY) != null);
        Notification summary = shown(SUMMARY);
        assertEquals("Misty", summary.extras.getString(Notification.EXTRA_TITLE_BIG));
        Intent chat = tap(summary);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(misty.userId, chat.getLongExtra("userId", 0));
        // The flag is true while the summary is visible; opening the chat clears it.
        assertTrue(Common.isNotificationVisiable);
        ListView rows;
        // The chat clears its unread count while its sync waits: CloudMessage writes back the whole
        // row it read, so a reply handled across the clear would bring the count back.
        synchronized (serverLock()) {
            rows = open(ChatActivity.class, chat).findViewById(R.id.lv_message);
        }
        idleUntil(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0);
        // The last row is the message that raised the notification.
        assertEquals("hello", ((Message) rows.getAdapter().getItem(rows.getAdapter().getCount() - 1)).getText());
        assertFalse(Common.isNotificationVisiable);
        // Opening the chat resets the stored unread count to 0.
        assertEquals(0, Common.db.getConversation(misty.userId, 0).getUnread());

        // to 0 with conType 2 is a public message; with no chat screen open it raises the
        // public-chat notification.
        misty.send(ServiceType.MESSAGE, new JSONObject().put("to", 0).put("conType", 2).put("type", 2)
                .put("msgId", 2).put("text", "anyone?"));
        idleUntil(() -> shown(PUBLIC_CHAT) != null);
        Intent publicChat = tap(shown(PUBLIC_CHAT));
        assertEquals(PublicChatActivity.class.getName(), publicChat.getComponent().getClassName());
        // The default of -1 means that 0 comes from the intent itself.
        assertEquals(0L, publicChat.getLongExtra("publicChatId", -1));

        // A second session under the user's own account id creates the post, so the comment below
        // lands on a post the signed-in user owns.
        Peer ashElsewhere = new Peer("fb-330", "Ash", 10.5, 106.7);
        long postId = ashElsewhere.send(ServiceType.POKEMON_NEW_POST, new JSONObject().put("text", "my post")
                .put("lat", 10.5).put("lng", 106.7).put("tmpId", 1).put("type", 0), ServiceType.POKEMON_NEW_POST)
                .getLong("postId");
        misty.send(ServiceType.POKEMON_NEW_COMMENT, new JSONObject().put("postId", postId).put("parentId", postId)
                .put("text", "nice post").put("tmpId", 1).put("postUserId", me));
        // The comment notification is posted under the post id cast to int.
        idleUntil(() -> shown((int) postId) != null);
        Notification comment = shown((int) postId);
        assertEquals("Misty commented on your post", comment.extras.getString(Notification.EXTRA_TITLE));
        Intent comments = tap(comment);
        // Tapping it opens the comment list screen with the post id as an extra.
        assertEquals(PokemonListCommentActivity.class.getName(), comments.getComponent().getClassName());
        assertEquals(postId, comments.getLongExtra("postId", 0));
    }

    @Test
    public void summaryTargetsHomeWhenSeveralChatsAreUnreadAndDismissingReachesTheReceiver() throws Exception {
        signIn("fb-331", "Ash", 10.5, 106.7);
        long me = Common.userId;
        Peer misty = new Peer("peer-331", "Misty", 10.5, 106.7), brock = new Peer("peer-332", "Brock", 10.5, 106.7);
        misty.send(ServiceType.MESSAGE, new JSONObject().put("to", me).put("conType", 0).put("type", 2)
                .put("msgId", 1).put("text", "one"));
        brock.send(ServiceType.MESSAGE, new JSONObject().put("to", me).put("conType", 0).put("type", 2)
                .put("msgId", 1).put("text", "two"));
        // Waits until both peers' messages are counted on one summary.
        idleUntil(() -> shown(SUMMARY) != null && shown(SUMMARY).number == 2);
        Notification summary = shown(SUMMARY);
        assertEquals("2 new messages in 2 chats", summary.extras.getString(Notification.EXTRA_SUMMARY_TEXT));
        // With two chats unread, the content intent opens home, flagged as coming from a
        // notification, instead of a single chat.
        Intent home = shadowOf(summary.contentIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("clickFromNotification", false));
        assertTrue(Common.isNotificationVisiable);
        // Firing the delete intent reaches the app's receiver, and the short idle lets it clear
        // the visible flag.
        summary.deleteIntent.send();
        idleFor(10);
        assertFalse(Common.isNotificationVisiable);
    }

    @Test
    public void backgroundPushesUpdateContactsAndMessages() throws Exception {
        HomeActivity home = signIn("fb-360", "Ash", 10.5, 106.7);
        long me = Common.userId;
        Peer misty = new Peer("peer-360", "Misty", 10.5, 106.7);
        // USER_INFO: an unknown sender is fetched and stored; delivery is reported to her.
        misty.send(ServiceType.MESSAGE, new JSONObject().put("to", me).put("conType", 0).put("type", 2)
                .put("msgId", 1).put("text", "hello"));
        // The delivery report names the user as conversation id, as seen from the peer, and the
        // contact is stored by then.
        assertEquals(me, misty.await(ServiceType.MESSAGE_REPORT_DELIVERY).getLong("conId"));
        assertEquals("Misty", Common.db.getContact(misty.userId).getName());
        // UPDATE_INFO: my profile changed on another device.
        Peer ashElsewhere = new Peer("fb-360", "Ash", 10.5, 106.7);
        // A profile change made in another session of the same account updates Common.name, the
        // home screen's mind text and the user's own contact row.
        ashElsewhere.send(ServiceType.UPDATE_INFO, new JSONObject().put("name", "Ash K").put("mind", "catching"));
        idleUntil(() -> "Ash K".equals(Common.name));
        idleUntil(() -> "catching".equals(((TextView) home.findViewById(R.id.tv_mind)).getText().toString()));
        assertEquals("Ash K", Common.db.getContact(me).getName());
        assertEquals("catching", Common.db.getContact(me).getMind());
        // Another contact's update changes her, not me.
        ChatRulesTest.deliver(ServiceType.UPDATE_INFO, new JSONObject().put("data",
                new JSONObject().put("userId", misty.userId).put("name", "Misty W")));
        // A data object with another user's id changes that contact only; the user's own name
        // stays as set above.
        assertEquals("Misty W", Common.db.getContact(misty.userId).getName());
        assertEquals("Ash K", Common.name);
        // Delivery report for my message marks the conversation delivered.
        ChatActivity chat = open(ChatActivity.class, new Intent(app(), ChatActivity.class).putExtra("userId", misty.userId));
        ((EditText) chat.findViewById(R.id.et_chat)).setText("hi Misty");
        click(chat, R.id.btn_send);
        // The sent message's created time is what the delivery report below quotes back.
        long created = misty.await(ServiceType.MESSAGE).getLong("created");
        chat.finish();
        // The report names the user as conversation id, type 0, lastCreatedMsg equal to the sent
        // message's created time, and the user in arrSender.
        misty.send(ServiceType.MESSAGE_REPORT_DELIVERY, new JSONObject().put("conId", me).put("conType", 0)
                .put("lastCreatedMsg", created).put("arrSender", new JSONArray().put(me)));
        // The conversation reaches status 2 and records that created time as its last delivered
        // message.
        idleUntil(() -> Common.db.getConversation(misty.userId, 0).getStatus() == 2);
        assertEquals(created, Common.db.getConversation(misty.userId, 0).getLastCreatedMsgDelivered());
    }
}
