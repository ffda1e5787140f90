package com.milevo.mobill.util;

import android.util.Log;

import java.util.Locale;

/**
 * DebugUtil<br>
 * Provide Log and Assert function easiliy for debuggig. <br>
 * This class provide Logs enable/disable function. <br>
 * Default is Disable. You must call {@link #enableLog()} to enable
 */
@SuppressWarnings("javadoc")
public class DebugLog {
    DebugLog() {
    }

    /**
     * Log TAG
     */
    public static String sTagName = "DebugLog";
    /**
     * if true, log message print out to logcat.<br>
     * Default is disable
     */
    private static boolean sEnabled = false;

    /**
     * The tag is static, so it applies to every later log line from every caller.
     */
    public static void setTag(String tagName) {
        sTagName = tagName;
    }

    /**
     * Get whether log printout enable or disable
     *
     * @return boolean value, true mean enalbed, false mean disabled
     */
    public static boolean isEnable() {
        return sEnabled;
    }

    /**
     * Enable to print log messages to logcat.
     */
    public static void enableLog() {
        sEnabled = true;
    }

    /**
     * Disable to print log messages to logcat.
     */
    public static void disableLog() {
        sEnabled = false;
    }

    public static void d(String log) {
        printLog(Log.DEBUG, log, null);
    }

    /**
     * String.format runs before the enabled check, so formatting costs and format errors happen
     * even while logging is disabled.
     */
    public static void d(String strFormat, Object... args) {
        printLog(Log.DEBUG, String.format(strFormat, args), null);
    }

    public static void i(String log) {
        printLog(Log.INFO, log, null);
    }

    public static void i(String strFormat, Object... args) {
        printLog(Log.INFO, String.format(strFormat, args), null);
    }

    public static void e(Throwable tr, String strFormat, Object... args) {
        String errorMessage = String.format(strFormat, args);
        printLog(Log.ERROR, errorMessage, tr);
    }

    /**
     * A null message is formatted as "null".
     */
    public static void e(Throwable tr) {
        printLog(Log.ERROR, tr.getMessage(), tr);
    }

    /**
     * Prints nothing unless enableLog() was called. Otherwise it prefixes the caller's method,
     * file and line.
     */
    public static void printLog(int logLevel, String log, Throwable tr) {
        if (sEnabled) {
            // The fixed index assumes exactly one public DebugLog method sits between the caller
            // and printLog. A direct call to printLog reports a different frame.
            StackTraceElement[] ste = Thread.currentThread().getStackTrace();
            String resultMessage = log;
            if (ste != null) {
                try {
                    // index 4 is the code that called the public log method
                    if (tr != null)
                        resultMessage = String.format(Locale.getDefault(), "%s(%s:%d)::%s::stackTrace:%s",
                                ste[4].getMethodName(), ste[4].getFileName(), ste[4].getLineNumber(), log,
                                Log.getStackTraceString(tr));
                    else
                        resultMessage = String.format(Locale.getDefault(), "%s(%s:%d)::%s",
                                ste[4].getMethodName(), ste[4].getFileName(), ste[4].getLineNumber(), log);

                } catch (ArrayIndexOutOfBoundsException ex) {
                    // If the stack is too shallow, only the exception text is printed and the
                    // original message is dropped.
                    resultMessage = ex.toString();
                }
            }
            Log.println(logLevel, sTagName, resultMessage);
        }
    }
}
