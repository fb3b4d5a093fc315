/*
 * Holds packets that must wait for user info, grouped by a queue id from genQueueIndex, which
 * counts up from 0. The first put for an id creates its queue and sends one user-info request with
 * that id; later puts only append. handler(queueId) replays the queued packets in arrival order
 * through slaveClient's handler, then drops the queue.
 */
package com.bralerex.common;

import com.bralerex.network.ConnectionManager;
import com.bralerex.network.Packet;

import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;

public class WaitForGetUserInfo {

    private static Map<Long, Queue<Packet>> queuePackets = new HashMap<Long, Queue<Packet>>();
    private static AtomicLong queueIndex = new AtomicLong(0);

    public static void put(Packet packet, long queueId, JSONArray list) {
        Queue<Packet> queue = queuePackets.get(queueId);
        if (queue == null) {
            queue = new LinkedBlockingDeque<Packet>();
            queue.add(packet);
            queuePackets.put(queueId, queue);
            // Only the first packet of a queue triggers the request, so one reply serves every
            // packet queued under that id.
            SendPacketUtils.getUserInfo(list, 0, queueId);
        } else {
            queue.add(packet);
        }
    }

    public static Queue<Packet> get(int queueId) {
        // keys are Long, so widen before boxing
        return queuePackets.get((long) queueId);
    }

    public static void handler(long queueId) {
        Queue<Packet> queue = queuePackets.get(queueId);

        if (queue != null) {
            while (!queue.isEmpty()) {
                Packet packet = queue.remove();
                ConnectionManager.slaveClient.getHandler().onMessageReceived(packet, ConnectionManager.slaveClient);
            }

            queuePackets.remove(queueId);
        }
    }

    public static long genQueueIndex() {
        return queueIndex.getAndIncrement();
    }
}
