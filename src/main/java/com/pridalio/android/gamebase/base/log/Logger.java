/*
 * Info, warning and error lines are always written.
 */
package com.pridalio.android.gamebase.base.log;

import android.util.Log;

/**
 * The SDK's log. Verbose and debug lines are written only while debug mode is on.
 */
public final class Logger {
    /**
     * Volatile, so a change made on one thread is seen by logging calls on other threads.
     */
    private static volatile boolean debugMode = false;

    private Logger() {
    }

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static boolean isDebugMode() {
        return debugMode;
    }

    public static void v(String tag, String msg) {
        if (debugMode) {
            // String.valueOf turns a null message into "null" before it is logged.
            Log.v(tag, String.valueOf(msg));
        }
    }

    public static void d(String tag, String msg) {
        if (debugMode) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
