/*
 * A sender thread shared by the whole process, with two queues. send puts packets into
 * packetQueue. run takes them one at a time and hands each to ConnectionManager.slaveClient when
 * loggedInSlaveServer is true; otherwise it moves the packet into queueNotLogin.
 * sendAllPacketInQueue puts held packets back into packetQueue, and clearAllPacketQueue drops the
 * contents of both queues. The holder class creates the single instance the first time getInstance
 * is called.
 */
package com.bralerex.network;

import com.bralerex.common.Utils;

import java.util.concurrent.LinkedBlockingQueue;

public class PacketSenderThread extends Thread{

    /**
     * Volatile so that setRunning(false) from another thread is seen by the loop, but only after
     * take() returns.
     */
    private volatile boolean running = false;
    private final LinkedBlockingQueue packetQueue = new LinkedBlockingQueue();
    private final LinkedBlockingQueue queueNotLogin = new LinkedBlockingQueue();

    public static PacketSenderThread getInstance(){
        return PacketSenderThreadHolder.INSTANCE;
    }

    /**
     * The JVM initialises this nested class on first access, which makes creating the instance
     * lazy and thread-safe.
     */
    private static class PacketSenderThreadHolder {

        private static final PacketSenderThread INSTANCE = new PacketSenderThread();
    }

    public void run() {
        // A second call to run on the same object returns at once.
        if (!this.running) {
            this.running = true;
            while (this.running) {

                try {
                    // Blocks until a packet is available.
                    Packet packet = (Packet) this.packetQueue.take();
                    if (ConnectionManager.loggedInSlaveServer) {
                        ConnectionManager.slaveClient.send(packet);
                    } else {
                        // The packet is held rather than dropped, and FIFO order is kept within
                        // queueNotLogin.
                        queueNotLogin.put(packet);
                    }
                }catch (InterruptedException ex) {
                    // An interrupt is only logged, and the loop keeps taking packets.
                    Utils.log(PacketSenderThread.class.getSimpleName(), ex.getMessage());
                }
            }
        }
    }
    public void send(Packet packet){
        try {
            // packetQueue has no capacity limit, so put does not block the caller.
            this.packetQueue.put(packet);
        } catch (InterruptedException ex) {
            Utils.log(PacketSenderThread.class.getSimpleName(), ex.getMessage());
        }
    }

    public void sendAllPacketInQueue(){
        // The outer loop keeps going after an exception until queueNotLogin is empty. Moved
        // packets join the tail of packetQueue, behind anything already waiting there.
        while (!queueNotLogin.isEmpty()){
            try {
                while (!queueNotLogin.isEmpty()) {
                    Object item = queueNotLogin.take();
                    packetQueue.put(item);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    public void clearAllPacketQueue(){
        try {
            queueNotLogin.clear();
            packetQueue.clear();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }
}
