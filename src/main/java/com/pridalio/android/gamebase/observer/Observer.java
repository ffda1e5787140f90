package com.pridalio.android.gamebase.observer;

/**
 * Receives the SDK's state changes (Gamebase.addObserver).
 */
public interface Observer {
    void onUpdate(ObserverMessage message);
}
