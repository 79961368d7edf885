package com.jalnono.android.app.jin.talk.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalnono.android.app.jin.talk.AppConstants;

/**
 * The app's one preference store; every form below reads and writes the same SharedPreferences.
 * Server addresses are settings here (the server-config dialog shows them); none is fixed in code.
 */
public class AppPrefs {
    /**
     * Renaming this file name would leave every stored setting behind.
     */
    private static final String PREFS_NAME = "jin_prefs";

    private static SharedPreferences prefs(Context context) {
        // MODE_PRIVATE keeps the file readable by this app only.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getPref(Context context, String key) {
        // Null when the key was never written.
        return prefs(context).getString(key, null);
    }

    public static String getPref(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        // apply() updates memory at once and writes to disk in the background, so a read right
        // after already sees the new value.
        prefs(context).edit().putString(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key) {
        return prefs(context).getBoolean(key, false);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static int getInt(Context context, String key, int defValue) {
        // Throws ClassCastException if the key was stored with another type.
        return prefs(context).getInt(key, defValue);
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static long getLong(Context context, String key, long defValue) {
        return prefs(context).getLong(key, defValue);
    }

    public static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    /** The talk server's WebSocket address, e.g. ws://host:port/ (key "SERVER_URL"). */
    public static String getServerUrl(Context context) {
        // Empty, never null, when no server has been configured, so callers must test for "".
        return getPref(context, "SERVER_URL", "");
    }

    public static String getHostName(Context context) {
        return getPref(context, "SERVER_HOST_NAME", "");
    }

    public static String getHttpUrl(Context context) {
        return getPref(context, "SERVER_HTTP_URL", "");
    }

    public static String getVideoUrl(Context context) {
        return getPref(context, "SERVER_VIDEO_URL", "");
    }

    /** The audio level (AppConstants.LEVEL_*) of a video chat; the free product keeps LEVEL_LOW. */
    public static int getBitrateSetting(Context context) {
        return getInt(context, "VIDEO_CHAT_BITRATE", AppConstants.LEVEL_LOW);
    }

    /** Set from the server's need_handshake by ServerInfoHandler. */
    public static boolean isEncryptionEnabled(Context context) {
        // False until the key has been written.
        return getBoolean(context, "ENCRYPT_WITH_SERVER");
    }

    public static boolean isKeepScreenOnEnabled(Context context) {
        return getBoolean(context, "KEEP_SCREEN_ON");
    }

    /** Logged in once the e-mail authentication has been confirmed. */
    public static boolean loadLoginState(Context context) {
        // False until the key has been written.
        return getBoolean(context, "IS_CONFIRM_AUTHENTICATE");
    }
}
