package com.facebook;

import android.content.Context;

/** Stand-in for the Facebook SDK's FacebookSdk (nothing to set up here). */
public final class FacebookSdk {
    public static synchronized void sdkInitialize(Context context) {
    }
}
