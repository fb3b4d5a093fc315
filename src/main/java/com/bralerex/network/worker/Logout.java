/*
 * Handles the logout reply. Code 0 runs Utils.logout, any other code is logged, and the code is
 * then sent to notifyLogout.
 */
package com.bralerex.network.worker;

import com.bralerex.common.NotifySerivce;
import com.bralerex.common.Utils;
import com.bralerex.network.Packet;

public class Logout  extends ProcessorBase{

	@Override
	public void process(Packet packet) {
		packet.decodeJson();
		try {
			int r = packet.getFieldInt("r");
			if(r == 0){
				Utils.logout();
			}else{
				Utils.log("Login khong thanh cong");
			}
			NotifySerivce.notifyLogout(r);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
