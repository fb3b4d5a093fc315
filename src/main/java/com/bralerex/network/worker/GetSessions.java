/*
 * Turns a sessions reply into SessionActive objects and passes the list to notifyGetSessions when
 * the result code is 0; otherwise it logs.
 */
package com.bralerex.network.worker;

import com.bralerex.common.NotifySerivce;
import com.bralerex.common.Utils;
import com.bralerex.model.SessionActive;
import com.bralerex.network.Packet;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetSessions extends ProcessorBase{
	
	@Override
	public void process(Packet packet) {
		packet.decodeJson();
		try {
			int r = packet.getFieldInt("r");
			if(r == 0){
				ArrayList<SessionActive> sessionActives = new ArrayList<SessionActive>();
				JSONArray list = packet.getFieldJsonArray("list");
				// Each entry must carry all four fields. getInt, getString and getLong throw on a
				// missing one, which aborts the reply before any notification.
				for(int i = 0 ; i < list.length() ; i++){
					JSONObject ob = list.getJSONObject(i);
					int platformType = ob.getInt("platformType");
					String platformVersion = ob.getString("platformVersion");
					long sessionId = ob.getLong("sessionId");
					String deviceName = ob.getString("deviceName");
					
					SessionActive sessionActive = new SessionActive();
					sessionActive.setDeviceName(deviceName);
					sessionActive.setPlatformType(platformType);
					sessionActive.setPlatformVersion(platformVersion);
					sessionActive.setSessionId(sessionId);
					
					sessionActives.add(sessionActive);
				}
				
				NotifySerivce.notifyGetSessions(sessionActives);
			}else{
				Utils.log("Sai token roi nhe");
			}
			// The result code is also forwarded through notifyAuthendicate, for success and
			// failure alike.
			NotifySerivce.notifyAuthendicate(r);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
