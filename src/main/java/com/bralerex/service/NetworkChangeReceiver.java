/*
 * Responds to connectivity broadcasts by recording in Common.networkState whether
 * Utils.checkNetwork finds a network, as connected or as waiting. It notifies listeners in both
 * cases. It does not compare against the previous state, so a repeated broadcast notifies again.
 */
package com.bralerex.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bralerex.common.Common;
import com.bralerex.common.Constant;
import com.bralerex.common.NotifySerivce;
import com.bralerex.common.Utils;

public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {

        if (Utils.checkNetwork(context)) {
            Common.networkState = Constant.app_state_connected_network;
            NotifySerivce.appConnectionStateChange();
        } else {
            Common.networkState = Constant.app_state_wait_network;
            NotifySerivce.appConnectionStateChange();

        }

    }
}
