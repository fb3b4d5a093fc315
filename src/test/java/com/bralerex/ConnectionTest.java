/*
 * Tests the app's link to the slave server, both end to end and piece by piece. The first test
 * opens the settings screen and waits for login against the test server, then forces a drop. While
 * the app is offline it queues two text messages, and after the reconnect it checks that they
 * reach the peer's account in order over a new TcpClient under the same user id, and that the app
 * still answers a ping. The other tests go in at lower levels: they write a hand-built byte stream
 * to a loopback socket, call SlaveHandler directly with crafted login replies, and read its
 * private reconnect delay by reflection. State lives in static fields of Common and
 * ConnectionManager, so the test that swaps slaveClient puts null back in a finally block.
 */
package com.bralerex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.bralerex.activity.GeneralSetting;
import com.bralerex.common.Common;
import com.bralerex.common.Notify;
import com.bralerex.common.SendPacketUtils;
import com.bralerex.common.Utils;
import com.bralerex.network.ConnectionManager;
import com.bralerex.network.HandlerBase;
import com.bralerex.network.Packet;
import com.bralerex.network.PacketSenderThread;
import com.bralerex.network.ServiceType;
import com.bralerex.network.SlaveHandler;
import com.bralerex.network.TcpClient;

import org.json.JSONObject;
import org.junit.Test;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/** J01: connecting from a screen, held packets, reconnect after a drop, keep-alive; and the rules under it. */
public class ConnectionTest extends AppTestBase {

    @Test
    public void screenConnectsHoldsPacketsWhileDroppedThenReconnectsAndAnswersPing() throws Exception {
        // This peer only supplies the target userId; the messages are read later through a second
        // Peer on the same account.
        Peer misty = new Peer("peer-1", "Misty", 1, 2);
        // Identity is set before the screen opens, so the login the test then waits for carries
        // this username and name.
        Common.username = "fb-1";
        Common.name = "Ash";
        open(GeneralSetting.class, null);
        idleUntil(() -> ConnectionManager.loggedInSlaveServer);
        idleUntil(() -> Common.appState == 2);
        // The client and user id are kept to prove that the reconnect built a new TcpClient but
        // kept the same account.
        TcpClient first = ConnectionManager.slaveClient;
        long me = Common.userId;

        server.dropConnections();
        // The sends come only after the app has seen the drop, so both messages must be held until
        // the next login and not written to the dead connection.
        idleUntil(() -> !ConnectionManager.loggedInSlaveServer);
        SendPacketUtils.sendTextMessage(misty.userId, 1, "first", 0);
        SendPacketUtils.sendTextMessage(misty.userId, 2, "second", 0);
        idleUntil(() -> ConnectionManager.loggedInSlaveServer);
        idleUntil(() -> Common.appState == 2);
        assertNotSame(first, ConnectionManager.slaveClient);
        assertEquals(me, Common.userId);

        // A fresh Peer on the peer account reads what the server delivers to it, and order is
        // checked: "first" must come before "second".
        Peer again = new Peer("peer-1", "Misty", 1, 2);
        JSONObject message = again.await(ServiceType.MESSAGE);
        assertEquals(me, message.getLong("from"));
        assertEquals("first", message.getString("text"));
        assertEquals("second", again.await(ServiceType.MESSAGE).getString("text"));

        // The count is taken before the ping, so the wait passes only on a new answer and not on
        // an earlier one.
        int answered = server.pingAnswers();
        server.ping();
        idleUntil(() -> server.pingAnswers() > answered);
    }

    /**
     * Builds one wire frame: the ASCII bytes "HC", a big-endian short holding the body's byte
     * length, a short service value, then the UTF-8 body, after a 6-byte header. For example, PING
     * with an empty body is 6 bytes, and the 20-byte login JSON below makes a 26-byte frame.
     */
    private static byte[] frame(ServiceType type, String body) {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(6 + data.length).put("HC".getBytes()).putShort((short) data.length)
                .putShort(type.getValue()).put(data).array();
    }

    /** The app's TcpClient and HandlerBase.onRead join packets whose header and body come in pieces. */
    @Test
    public void packetsSplitMidHeaderAndMidBodyAreJoined() throws Exception {
        List<Packet> got = Collections.synchronizedList(new ArrayList<>());
        HandlerBase handler = new HandlerBase() {
            public void onMessageReceived(Packet packet, TcpClient client) {
                got.add(packet);
            }

            public void onConnected(TcpClient client) {
            }

            public void onDisconnected(TcpClient client) {
            }
        };
        // The stream holds 32 bytes: PING at 0–5 and the login frame at 6–31. After the puts,
        // position() is 32.
        ByteBuffer stream = ByteBuffer.allocate(64).put(frame(ServiceType.PING, ""))
                .put(frame(ServiceType.POKEMON_LOGIN, "{\"r\":0,\"name\":\"Ash\"}"));
        // Pieces are [0,3) for half the PING header, [3,10) to finish PING and give 4 of the login
        // header's 6 bytes, [10,20) for the rest of the header plus 8 body bytes, and [20,32) for
        // the rest of the body. The parsed entries are the packet totals expected after each
        // piece: 0, 1, 1, 2.
        int[] cuts = {0, 3, 10, 20, stream.position()};
        int[] parsed = {0, 1, 1, 2};
        // Port 0 lets the system pick a free port, and the listener is bound to loopback with a
        // backlog of one.
        try (ServerSocket listen = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new TcpClient(handler, new InetSocketAddress(InetAddress.getLoopbackAddress(), listen.getLocalPort())).start();
            try (Socket socket = listen.accept()) {
                OutputStream out = socket.getOutputStream();
                for (int i = 0; i < parsed.length; i++) {
                    out.write(stream.array(), cuts[i], cuts[i + 1] - cuts[i]);
                    out.flush();
                    int want = parsed[i];
                    // idleUntil alone would pass at once whenever want equals the current count
                    // (0, or 1 a second time). The sleep gives the client time to parse a packet
                    // too early, and the exact assertEquals then catches it.
                    Thread.sleep(150);
                    idleUntil(() -> got.size() >= want);
                    assertEquals(want, got.size());
                }
            }
        }
        assertEquals(ServiceType.PING.getValue(), got.get(0).getService());
        Packet login = got.get(1);
        login.decodeJson();
        assertEquals(ServiceType.POKEMON_LOGIN.getValue(), login.getService());
        assertEquals("Ash", login.getFieldString("name"));
    }

    /**
     * PacketSenderThread holds packets until a login reply with r==0 (r!=0 leaves everything as it was) and
     * then sends them in order; a logout drops what was held for the previous user.
     */
    @Test
    public void heldPacketsWaitForSuccessfulLoginInOrderAndLogoutDropsThem() throws Exception {
        // sent records the text of each packet that reaches the fake client; results records the r
        // extra of each LOGIN broadcast, or -1 if it is missing.
        List<String> sent = Collections.synchronizedList(new ArrayList<>());
        List<Integer> results = Collections.synchronizedList(new ArrayList<>());
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getIntExtra("r", -1));
            }
        }, new IntentFilter(Notify.LOGIN.getValue()));
        // The stub's send only records, so nothing goes over a network. The finally block sets the
        // field back to null for later tests.
        ConnectionManager.slaveClient = new TcpClient(null, null) {
            public void send(Packet packet) {
                sent.add(packet.getJsonData().optString("text"));
            }
        };
        try {
            // The sender is a shared singleton that an earlier test may already have started, so
            // it is started only when it is not running.
            if (!PacketSenderThread.getInstance().isRunning()) PacketSenderThread.getInstance().start();
            // "old" is queued under the earlier session, the sleep lets the sender thread take it,
            // and then the logout must drop it. The final check that sent is exactly a, b, c shows
            // it never went out.
            SendPacketUtils.sendTextMessage(7, 1, "old", 0);
            Thread.sleep(200);
            Utils.logout();
            for (String text : new String[]{"a", "b", "c"}) SendPacketUtils.sendTextMessage(7, 2, text, 0);
            SlaveHandler handler = new SlaveHandler();
            // A reply with r=1 must broadcast 1 and leave the queue held, with logged-in flags
            // false and userId 0. The sleep at 151 gives the sender time to leak something before
            // sent is checked for emptiness.
            handler.onMessageReceived(reply(new JSONObject().put("r", 1).put("name", "")), null);
            idleUntil(() -> results.size() == 1);
            Thread.sleep(200);
            assertEquals(Arrays.asList(1), results);
            assertTrue(sent.isEmpty());
            assertFalse(ConnectionManager.loggedInSlaveServer);
            assertFalse(Common.isLogin);
            assertEquals(0, Common.userId);

            // A reply with r=0 and userId 42 must release a, b, c in their original order and
            // store 42.
            handler.onMessageReceived(reply(new JSONObject().put("r", 0).put("name", "Ash").put("userId", 42)), null);
            idleUntil(() -> sent.size() == 3 && results.size() == 2);
            assertEquals(Arrays.asList("a", "b", "c"), sent);
            assertEquals(Arrays.asList(1, 0), results);
            assertEquals(42, Common.userId);
        } finally {
            ConnectionManager.slaveClient = null;
        }
    }

    /**
     * Builds an incoming login reply the way the handler gets one from the wire: raw UTF-8 JSON
     * bytes in a POKEMON_LOGIN packet.
     */
    private static Packet reply(JSONObject body) {
        Packet packet = new Packet(ServiceType.POKEMON_LOGIN);
        packet.setData(body.toString().getBytes(StandardCharsets.UTF_8));
        return packet;
    }

    /** SlaveHandler's reconnect delay: 500, doubling after each drop, capped at 15000, back to 500 on connect. */
    @Test
    public void reconnectDelayDoublesUpToTheCapAndResetsOnConnect() throws Exception {
        SlaveHandler handler = new SlaveHandler();
        // currentDelayReconnect is private, so the test reads and sets it by reflection.
        Field delay = SlaveHandler.class.getDeclaredField("currentDelayReconnect");
        delay.setAccessible(true);
        Common.isLogin = true;
        long start = System.currentTimeMillis();
        // onDisconnected waits out the current delay on the calling thread, so at least 500 ms
        // pass, and then the delay doubles from 500 to 1000.
        handler.onDisconnected(null);
        assertTrue(System.currentTimeMillis() - start >= 500);
        assertEquals(1000, delay.getInt(handler));
        // Starting from 8000 shows the cap in one step: doubling gives 16000, which is clamped to
        // 15000.
        delay.setInt(handler, 8000);
        handler.onDisconnected(null);
        assertEquals(15000, delay.getInt(handler));
        handler.onConnected(null);
        assertEquals(500, delay.getInt(handler));
    }
}
