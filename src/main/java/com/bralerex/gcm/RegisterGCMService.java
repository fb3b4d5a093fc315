/*
 * Fetches a push token for the configured sender id and hands it to SendPacketUtils.registerGCM,
 * with any failure only printed.
 */
package com.bralerex.gcm;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.iid.InstanceID;
import com.bralerex.common.Constant;
import com.bralerex.common.SendPacketUtils;

public class RegisterGCMService extends IntentService {

    public RegisterGCMService() {
        super("RegisterGCMService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        InstanceID instanceID;
        try {
            instanceID = InstanceID.getInstance(this);
            // onHandleIntent runs on the IntentService worker thread, where the blocking getToken
            // call is allowed off the main thread.
            String token = instanceID.getToken(Constant.gcm_default_sender_id, "GCM", null);
            SendPacketUtils.registerGCM(token, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
