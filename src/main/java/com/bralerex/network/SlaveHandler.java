/*
 * Handles slave-server connection events. After a disconnect it reconnects with a growing delay
 * for as long as Common.isLogin is true. After a connect it sends the login packet. Each received
 * packet is routed to the processor that ProcessorBase.mapProcessors holds for its service code.
 */
package com.bralerex.network;

import com.bralerex.common.Common;
import com.bralerex.common.Utils;
import com.bralerex.network.worker.ProcessorBase;

public class SlaveHandler extends HandlerBase {

    private int minDelayReconnect = 500;
    private int maxDelayReconnect = 15000;
    /**
     * The delay doubles after each sleep and is capped at maxDelayReconnect, giving sleeps of 500,
     * 1000, 2000, 4000, 8000, 15000, 15000 ms. onConnected resets it to 500.
     */
    private int currentDelayReconnect = minDelayReconnect;

    @Override
    public void onDisconnected(TcpClient slaveClient) {
        Utils.log("++++++++++SlaveHandler onDisconnected");
        // Cleared before any wait, so PacketSenderThread starts holding packets at once.
        ConnectionManager.loggedInSlaveServer = false;
        if (Common.isLogin) {
            try {
                // Sleeps on whatever thread called onDisconnected.
                Thread.sleep(currentDelayReconnect);
                currentDelayReconnect *= 2;
                if (currentDelayReconnect > maxDelayReconnect) currentDelayReconnect = maxDelayReconnect;
            } catch (InterruptedException e) {

            }
            // connectToSlaveServer reuses this same handler, which is why the grown delay carries
            // over to the next failure.
            ConnectionManager.connectToSlaveServer();
        }

    }
    @Override
    public void onConnected(TcpClient slaveClient) {
        Utils.log("++++++++++SlaveHandler onConnected");
        // Resets the delay so that a later outage starts again at 500 ms.
        currentDelayReconnect = minDelayReconnect;
        ConnectionManager.loginToSlaveServer();
    }

    @Override
    public void onMessageReceived(Packet packet, TcpClient slaveClient) {
        Utils.log("++++++++++SlaveHandler onMessageReceived", packet.toString());

        // Any exception thrown by a processor is caught and printed, so one failing packet does
        // not stop later ones from being handled.
        ProcessorBase p = ProcessorBase.mapProcessors.get(packet.getService());
        if(p != null) {
            try {
                p.process(packet);
            } catch (Exception ex) {
                ex.printStackTrace();
                System.out.println("Error in processor: " + p);
            }
        } else {
            System.out.println("Could not found processor for: " + packet);
        }
    }
}
