/*
 * Controls debug output to logcat: d writes through Log.d only while the volatile flag set by
 * setDebugMode is true, so a change is seen by every thread.
 */
package com.pridalio.android.iap.logger;

import android.util.Log;

/**
 * 디버그 모드일 때만 logcat에 출력합니다. 기본값은 꺼짐입니다.
 */
public final class LoggerDebug {

    private static volatile boolean sDebugMode = false;

    private LoggerDebug() {
    }

    public static void setDebugMode(boolean debugMode) {
        sDebugMode = debugMode;
    }

    public static void d(String tag, String message) {
        if (sDebugMode) {
            Log.d(tag, message);
        }
    }
}
