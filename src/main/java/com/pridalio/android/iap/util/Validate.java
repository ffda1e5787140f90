/*
 * Static guards that throw IllegalArgumentException for a null or empty argument and
 * IllegalStateException when called on the main thread.
 */
package com.pridalio.android.iap.util;

import android.os.Looper;

/**
 * Argument and thread checks; each failure throws with the given message.
 */
public final class Validate {

    private Validate() {
    }

    public static void notNull(Object object, String message) {
        if (object == null) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void notNullOrEmpty(String string, String message) {
        if (string == null || string.isEmpty()) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void runningOnWorkerThread(String message) {
        // The main thread is detected by comparing its looper with the main looper; a thread with
        // no looper gets null and passes.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException(message);
        }
    }
}
