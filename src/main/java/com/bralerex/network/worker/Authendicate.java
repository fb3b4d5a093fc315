/*
 * Handles the authentication reply. On result code 0 it sets Common.userId and saves the user id,
 * token and session id to preferences. Any other code is only logged.
 */
package com.bralerex.network.worker;

import com.bralerex.common.Common;
import com.bralerex.common.Constant;
import com.bralerex.common.NotifySerivce;
import com.bralerex.common.PrefUtils;
import com.bralerex.common.Utils;
import com.bralerex.network.Packet;

public class Authendicate extends ProcessorBase {

	@Override
	public void process(Packet packet) {
		packet.decodeJson();
		try {
			int r = packet.getFieldInt("r");
			if(r == 0){
				long userId = packet.getFieldLong("userId");
				String token = packet.getFieldString("token");
				long sessionId = packet.getFieldLong("sessionId");
				Common.userId = userId;
				PrefUtils.putLong(Constant.pref_user_id, userId);
				PrefUtils.putString(Constant.pref_token, token);
				PrefUtils.putLong(Constant.pref_session_id, sessionId);
			}else{
				Utils.log("Sai token roi nhe");
			}
			// Runs on success and on failure alike. An exception while reading fields or saving
			// skips this notification.
			NotifySerivce.notifyAuthendicate(r);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
