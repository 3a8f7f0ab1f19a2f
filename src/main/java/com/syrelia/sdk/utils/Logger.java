/*
 * Sends tagged messages to android.util.Log at four levels; one static flag, set through setDebug,
 * gates the debug and info levels for every caller in the process.
 */
package com.syrelia.sdk.utils;

import android.util.Log;

/**
 * debug and info print only after setDebug(true); warn and error always print.
 */
public class Logger {

    private static boolean debug = false;

    public static void setDebug(boolean enable) {
        debug = enable;
    }

    public static void debug(String tag, String msg) {
        if (debug) {
            // Concatenating with an empty string passes the text "null" to Log, not a null
            // reference, when msg is null.
            Log.d(tag, "" + msg);
        }
    }

    public static void info(String tag, String msg) {
        if (debug) {
            Log.i(tag, "" + msg);
        }
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, "" + msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, "" + msg);
    }
}
