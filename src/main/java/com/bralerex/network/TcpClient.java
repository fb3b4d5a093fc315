package com.bralerex.network;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * One connection to the server. This thread connects and then reads, and every handler callback
 * runs on it. A second thread writes what send queued, so send never blocks. Packets sent before
 * the connect are kept in the queue and written once it is up.
 */
public class TcpClient extends Thread {

    private final HandlerAbstract handler;
    private final InetSocketAddress address;
    private final LinkedBlockingQueue<ByteBuffer> writeQueue = new LinkedBlockingQueue<ByteBuffer>();
    private volatile SocketChannel channel;
    /**
     * True from construction, so a connect in progress counts, until the connection ends.
     */
    private volatile boolean connected = true;

    private final Thread writer = new Thread() {
        public void run() {
            try {
                while (true) {
                    ByteBuffer buffer = writeQueue.take();
                    while (buffer.hasRemaining()) {
                        channel.write(buffer);
                    }
                }
            } catch (Exception e) {
                // Closing the channel makes the read fail, and the reader reports the disconnect.
                closeChannel();
            }
        }
    };

    public TcpClient(HandlerAbstract handler, InetSocketAddress address) {
        this.handler = handler;
        this.address = address;
    }

    public void run() {
        try {
            channel = SocketChannel.open(address);
            writer.start();
            handler.onConnected(this);
            // 64 KiB holds any whole packet, whose body is at most 32767 bytes.
            ByteBuffer rcvBuffer = ByteBuffer.allocate(64 * 1024);
            while (channel.read(rcvBuffer) != -1) {
                rcvBuffer.flip();
                handler.onRead(this, rcvBuffer);
                // Keeps the unparsed tail of a partial packet for the next read.
                rcvBuffer.compact();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            connected = false;
            writer.interrupt();
            closeChannel();
            handler.onDisconnected(this);
        }
    }

    /**
     * Encodes the packet and queues its header and body as one write. It never throws; a packet
     * that cannot be encoded is dropped.
     */
    public void send(Packet packet) {
        try {
            packet.encodeJson();
            byte[] data = packet.getData();
            ByteBuffer buffer = ByteBuffer.allocate(Packet.header_lenght + data.length);
            buffer.put(packet.getMagic().getBytes("UTF-8"));
            buffer.putShort(packet.getLength());
            buffer.putShort(packet.getService());
            buffer.put(data);
            buffer.flip();
            writeQueue.put(buffer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void closeChannel() {
        try {
            if (channel != null) {
                channel.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public HandlerAbstract getHandler() {
        return handler;
    }
}
