/*
 * Holds the push on/off flag, starting enabled, and calls each registered listener whenever
 * setEnabled actually changes it.
 */
package com.pridalio.android.gamebase;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The push on/off flag, kept in memory; listeners hear of each change.
 */
final class PushSettings extends LaunchingInfoObserver {
    interface Listener {
        void onPushEnabledChanged(boolean enabled);
    }

    /**
     * The copy-on-write set lets a listener be added while setEnabled is looping, and ignores a
     * duplicate add.
     */
    private final Set<Listener> listeners = new CopyOnWriteArraySet<>();
    private volatile boolean enabled = true;

    void addListener(Listener listener) {
        listeners.add(listener);
    }

    void setEnabled(boolean enabled) {
        // Setting the same value again, such as true while still true, returns here, so listeners
        // hear only real changes.
        if (this.enabled == enabled) {
            return;
        }
        this.enabled = enabled;
        for (Listener listener : listeners) {
            listener.onPushEnabledChanged(enabled);
        }
    }

    boolean isEnabled() {
        return enabled;
    }
}
