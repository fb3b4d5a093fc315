/*
 * Manages one shared TCP link to the slave server through static state. connectIfNotConnected and
 * makeConnectionAndLogin do their work on a new background thread. That thread starts the
 * PacketSenderThread singleton if it is not running, then either opens a new TcpClient or, when a
 * connection already exists, sends the login packet. loggedInSlaveServer starts false,
 * SlaveHandler clears it on disconnect, and PacketSenderThread reads it to decide whether to send
 * a packet or hold it.
 */
package com.bralerex.network;

import com.bralerex.common.Common;
import com.bralerex.common.Constant;
import com.bralerex.common.NotifySerivce;
import com.bralerex.common.SendPacketUtils;
import com.bralerex.common.Utils;

import java.net.InetSocketAddress;

public class ConnectionManager {
    public static boolean loggedInSlaveServer;
    public static TcpClient slaveClient;

    static {
        loggedInSlaveServer = false;
    }

    public static void connectIfNotConnected() {
        if (slaveClient == null || !slaveClient.isConnected()) {
            makeConnectionAndLogin();
        }
    }

    public static void makeConnectionAndLogin() {
        Utils.log("makeConnectionAndLogin");
        // Returns before any connection work happens, because that work runs on this new thread.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                if (!PacketSenderThread.getInstance().isRunning()) {
                    PacketSenderThread.getInstance().start();
                }
                if (slaveClient == null || !slaveClient.isConnected()) {
                    connectToSlaveServer();
                } else {
                    loginToSlaveServer();
                }
            }
        });
        thread.start();
    }

    public static void connectToSlaveServer() {
        Utils.log("connectToSlaveServer");
        Common.appState = Constant.app_state_connecting;
        NotifySerivce.appConnectionStateChange();
        try {
            SlaveHandler slaveHandler;
            // Reuses the old client's SlaveHandler so that its reconnect delay carries over
            // between attempts; a new handler is made only when no client exists yet.
            if (slaveClient != null) {
                slaveHandler = (SlaveHandler) slaveClient.getHandler();
            } else {
                slaveHandler = new SlaveHandler();
            }
            // Replaces slaveClient with a new TcpClient each time instead of reusing the old
            // object.
            slaveClient = new TcpClient(slaveHandler, new InetSocketAddress(Constant.slave_server_ip, Constant.slave_server_port));
            slaveClient.start();
        } catch (Exception e) {
            // Errors are only printed; appState keeps the connecting value set above.
            e.printStackTrace();
        }
    }


    public static void loginToSlaveServer() {
        // Reads the username, name, position and radius from Common at the moment of the call.
        SendPacketUtils.pokemonLogin(Common.username,Common.name, Common.lat, Common.lng, Common.radius);
    }

}
