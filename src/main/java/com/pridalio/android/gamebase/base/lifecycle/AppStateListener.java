/*
 * Callbacks for the app moving to the foreground and to the background.
 */
package com.pridalio.android.gamebase.base.lifecycle;

public interface AppStateListener {
    void onForeground();

    void onBackground();
}
