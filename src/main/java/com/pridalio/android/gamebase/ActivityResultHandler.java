package com.pridalio.android.gamebase;

import android.content.Intent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Passes activity results on to whatever registered for their request code.
 */
final class ActivityResultHandler {
    interface Listener {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    private static final Map<Integer, Listener> listeners = new ConcurrentHashMap<>();

    private ActivityResultHandler() {
    }

    static void register(int requestCode, Listener listener) {
        listeners.put(requestCode, listener);
    }

    static void onActivityResult(int requestCode, int resultCode, Intent data) {
        Listener listener = listeners.get(requestCode);
        if (listener != null) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
    }
}
