package com.bralerex.common;

/**
 * Reads and writes Common.preferences, which must be set first (CusApplication does it).
 */
public class PrefUtils {

    public static String getString(String key, String defValue) {
        return Common.preferences.getString(key, defValue);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return Common.preferences.getBoolean(key, defValue);
    }

    public static int getInt(String key, int defValue) {
        return Common.preferences.getInt(key, defValue);
    }

    public static long getLong(String key, long defValue) {
        return Common.preferences.getLong(key, defValue);
    }

    public static void putString(String key, String value) {
        Common.preferences.edit().putString(key, value).apply();
    }

    public static void putBoolean(String key, boolean value) {
        Common.preferences.edit().putBoolean(key, value).apply();
    }

    public static void putInt(String key, int value) {
        Common.preferences.edit().putInt(key, value).apply();
    }

    public static void putLong(String key, long value) {
        Common.preferences.edit().putLong(key, value).apply();
    }
}
