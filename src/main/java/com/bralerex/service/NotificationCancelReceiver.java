/*
 * Receives the delete broadcast that Notification.showNotification attaches to the unread summary
 * and marks the summary as no longer visible in Common.
 */
package com.bralerex.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bralerex.common.Common;

public class NotificationCancelReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Common.isNotificationVisiable = false;
    }
}
