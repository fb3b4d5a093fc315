/*
 * Callbacks for one TcpClient connection: connect, disconnect, raw reads and whole packets;
 * HandlerBase supplies onRead, which frames bytes into packets.
 */
package com.bralerex.network;

import java.nio.ByteBuffer;

public abstract class HandlerAbstract {

        public abstract void onDisconnected(TcpClient tcpClient);

        public abstract void onConnected(TcpClient tcpClient);

        public abstract void onMessageReceived(Packet packet, TcpClient tcpClient);

        public abstract void onRead(TcpClient tcpClient, ByteBuffer rcvBuffer);

}
