/*
 * Stores the code from a register reply in Common.code and passes the same code to listeners. A
 * decoding or field error skips both steps.
 */
package com.bralerex.network.worker;

import com.bralerex.common.Common;
import com.bralerex.common.NotifySerivce;
import com.bralerex.network.Packet;

public class Register extends ProcessorBase
{

    @Override
    public void process(Packet packet)
    {
        packet.decodeJson();
        try
        {
            int code = packet.getFieldInt("code");

            Common.code = code;

            NotifySerivce.notifyRegister(code);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
