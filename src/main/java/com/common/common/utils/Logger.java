/*
 * Writes messages to Android's log: log at info level, d at debug level.
 */
package com.common.common.utils;

import android.util.Log;

public class Logger {

    public static void log(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
