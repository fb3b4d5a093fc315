/*
 * Records the result of a GCM registration or unregistration in preferences.
 */
package com.bralerex.network.worker;

import com.bralerex.common.Constant;
import com.bralerex.common.PrefUtils;
import com.bralerex.network.Packet;

public class RegisterGCM extends ProcessorBase
{

    @Override
    public void process(Packet packet)
    {
        packet.decodeJson();
        try
        {
            int r = packet.getFieldInt("r");
            String registerGcmId = packet.getFieldString("registerGcmId");
            boolean isUnregister = packet.getFieldBoolean("isUnregister");

            // Only a successful reply changes preferences. The registered flag is set to the
            // inverse of isUnregister, so an unregister reply stores false along with the returned
            // id.
            if(r == 0){
                PrefUtils.putBoolean(Constant.pref_gcm_register, !isUnregister);
                PrefUtils.putString(Constant.pref_gcm_register_id, registerGcmId);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
