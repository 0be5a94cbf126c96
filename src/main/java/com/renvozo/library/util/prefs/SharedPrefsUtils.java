/*
 * Reads and writes booleans in private SharedPreferences files named by table, through
 * BaseApplication's static instance. Both methods throw NullPointerException before that
 * Application's onCreate has run.
 */
package com.renvozo.library.util.prefs;

import android.content.Context;

import com.renvozo.library.application.BaseApplication;

/**
 * Each table is a SharedPreferences file of the running application.
 */
public class SharedPrefsUtils {

    public static boolean getBoolean(String table, String key, boolean defaultValue) {
        return BaseApplication.getApplication().getSharedPreferences(table, Context.MODE_PRIVATE)
                .getBoolean(key, defaultValue);
    }

    public static void putBoolean(String table, String key, boolean value) {
        // apply updates memory at once and writes to disk in the background.
        BaseApplication.getApplication().getSharedPreferences(table, Context.MODE_PRIVATE).edit()
                .putBoolean(key, value).apply();
    }
}
