/*
 * Splits bytes read from the connection into packets. Each frame is a 6-byte header, made of two
 * magic bytes, a short length and a short service code, followed by length bytes of payload. Each
 * complete frame goes to onMessageReceived as a Packet. When a frame is only partly received, the
 * buffer position is put back to that frame's start so the caller can keep those bytes for the
 * next read.
 */
package com.bralerex.network;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public abstract class HandlerBase extends HandlerAbstract {
    @Override
    public void onRead(TcpClient tcpClient, ByteBuffer rcvBuffer) {
        // Runs until the buffer is empty, or stops early at a partial header or a partial payload.
        while(rcvBuffer.remaining()>0){
            //Check it have enough packet header
            if(rcvBuffer.remaining() >= Packet.header_lenght){
                //Mark the current position
                ((Buffer) rcvBuffer).mark();
                byte magicByte[] = new byte[2];
                rcvBuffer.get(magicByte);
                String magic = new String(magicByte);

                // getShort uses the buffer's byte order, big-endian by default: the bytes 0x00
                // 0x10 give a length of 16, so 16 more bytes are needed.
                short length = rcvBuffer.getShort();
                short service = rcvBuffer.getShort();

                Packet clientPacket = new Packet(service);

                // A length of zero or less skips the payload step, and the packet is delivered
                // with Packet's empty default data.
                if(length>0 ) {
                    if(rcvBuffer.remaining() < length){
                        ((Buffer) rcvBuffer).reset();
                        break;
                    }else{
                        byte[] pdata = new byte[length];
                        if(length > 0) rcvBuffer.get(pdata);
                        clientPacket.setData(pdata);
                    }
                }
                onMessageReceived(clientPacket, tcpClient);
            }else{
                break;
            }
        }

    }
}
