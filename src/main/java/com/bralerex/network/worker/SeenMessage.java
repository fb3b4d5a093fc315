/*
 * Decodes the packet's JSON and reads its conversation id and type fields; an exception while
 * reading them is caught and its stack trace printed.
 */
package com.bralerex.network.worker;

import com.bralerex.network.Packet;

public class SeenMessage extends ProcessorBase {

    @Override
    public void process(Packet pk) {
        pk.decodeJson();

        try {
            long conId = pk.getFieldLong("conId");
            int conType = pk.getFieldInt("conType");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
