/*
 * Declares call-state codes 1 to 6 as constants, and its process method ignores every packet.
 */
package com.bralerex.network.worker;

import com.bralerex.network.Packet;

public class CallStatus extends ProcessorBase{
	public static final int INVITE = 1;
	public static final int INVITE_RESPONSE = 2;
	public static final int STARTING = 3;
	public static final int ANSWER = 4;
	public static final int END_CALL = 5;
	public static final int BUSY = 6;
	@Override
	public void process(Packet packet) {
	}

}
