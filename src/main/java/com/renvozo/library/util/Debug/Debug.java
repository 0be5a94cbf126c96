/*
 * Wraps android.util.Log; exceptions go at error level, with their full stack trace, under the tag
 * Debug.
 */
package com.renvozo.library.util.Debug;

import android.util.Log;

public class Debug {

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void logException(Exception e) {
        Log.e("Debug", Log.getStackTraceString(e));
    }
}
