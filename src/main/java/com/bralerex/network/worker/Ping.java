/*
 * Answers every incoming ping packet by sending a ping back, without reading the packet's
 * contents.
 */
package com.bralerex.network.worker;

import com.bralerex.common.SendPacketUtils;
import com.bralerex.network.Packet;

public class Ping extends ProcessorBase
{

    @Override
    public void process(Packet packet)
    {
        SendPacketUtils.ping();
    }
}
