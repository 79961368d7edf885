package com.jalnono.android.app.jin.talk.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's one preference store; every form below reads and writes the same SharedPreferences.
 */
public class AppPrefs {
    private static final String PREFS_NAME = "jin_prefs";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getPref(Context context, String key) {
        return prefs(context).getString(key, null);
    }
}
