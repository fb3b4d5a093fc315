/*
 * Holds process-wide mutable state as static fields: app context, preferences, database handle,
 * the signed-in user, location and current chat. Other classes read these directly, for example
 * Common.context for broadcasts and for the display size. Only msgId is atomic; the other fields
 * have no synchronization.
 */
package com.bralerex.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.bralerex.database.DBHandler;
import com.bralerex.listener.UploadFileListener;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class Common {
    public static Context context;
    public static SharedPreferences preferences;
    public static int minPhotoSize;
    public static int maxPhotoSize;
    public static int minStickerSize;
    public static int maxStickerSize;
    public static DBHandler db;
    public static int radius;

    /**
     * Seeded with the current time in milliseconds; the atomic type lets threads take values
     * without locking.
     */
    public static AtomicLong msgId = new AtomicLong(System.currentTimeMillis());
    public static long userId;
    public static String dialCode;
    public static String phoneExt;

    public static double lat;
    public static double lng;
    public static Point screenSize;
    public static ImageLoader imageLoader;
    public static String username;
    public static String name;
    public static Map<String, Long> mapSyncedMessage = new HashMap<String, Long>();
    public static long teamId;
    public static boolean isLogin = false;
    public static boolean isNotificationVisiable = false;
    public static int appState = Constant.app_state_connecting;
    public static int networkState = Constant.app_state_wait_network;

    public static UploadFileListener uploadFileListener;

    public static int currentChatType;
    public static long currentChatId;
    public static boolean isCalling = false;
    public static int code = 0;

    public static boolean isChatHeadOpen = false;
    public static boolean isRadiusChange = false;

    /**
     * Resets only userId and mapSyncedMessage; every other field keeps its value.
     */
    public static void clearAll() {
        userId = 0;
        mapSyncedMessage.clear();
    }
}
