/*
 * Acts as a second client in tests by opening its own TcpClient connection to the slave server and
 * logging in during construction. Incoming packets arrive through the onMessageReceived callback
 * and are queued. await drains that queue until a packet of the wanted service appears, so a send
 * followed by await gives a blocking request and reply.
 */
package com.bralerex;

import com.bralerex.common.Constant;
import com.bralerex.network.HandlerBase;
import com.bralerex.network.Packet;
import com.bralerex.network.ServiceType;
import com.bralerex.network.TcpClient;

import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertNotNull;

/** A second user: another client on the app's own TcpClient and Packet, driven by the test. */
public class Peer extends HandlerBase {
    /**
     * Shared between onMessageReceived, which adds packets, and await on the test thread, which
     * polls with a timeout.
     */
    private final LinkedBlockingQueue<Packet> received = new LinkedBlockingQueue<>();
    private final TcpClient client = new TcpClient(this, new InetSocketAddress(Constant.slave_server_ip, Constant.slave_server_port));
    public final long userId;

    public Peer(String username, String name, double lat, double lng) throws Exception {
        // Construction blocks until the login reply arrives, up to await's 20-second limit, and
        // userId is read from that reply.
        client.start();
        userId = send(ServiceType.POKEMON_LOGIN, new JSONObject().put("username", username).put("name", name)
                .put("lat", lat).put("lng", lng).put("radius", 500000), ServiceType.POKEMON_LOGIN).getLong("userId");
    }

    public void send(ServiceType type, JSONObject body) {
        Packet packet = new Packet(type);
        packet.setJsonData(body);
        client.send(packet);
    }

    public JSONObject send(ServiceType type, JSONObject body, ServiceType reply) throws Exception {
        send(type, body);
        return await(reply);
    }

    /** The next packet of that service, skipping others. */
    public JSONObject await(ServiceType type) throws Exception {
        // Sets a 20-second deadline; each poll waits at most 100 ms, so the clock is rechecked
        // about ten times a second. Packets of other services are dropped, not put back, so a
        // later await for them will not find them.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            Packet packet = received.poll(100, TimeUnit.MILLISECONDS);
            if (packet != null && packet.getService() == type.getValue()) {
                packet.decodeJson();
                return packet.getJsonData();
            }
        }
        // assertNotNull on null always throws, so a timeout fails the test with a message naming
        // the missing service, and the return below is never reached.
        assertNotNull("no " + type, null);
        return null;
    }

    @Override
    public void onMessageReceived(Packet packet, TcpClient tcpClient) {
        received.add(packet);
    }

    @Override
    public void onConnected(TcpClient tcpClient) {
    }

    @Override
    public void onDisconnected(TcpClient tcpClient) {
    }
}
