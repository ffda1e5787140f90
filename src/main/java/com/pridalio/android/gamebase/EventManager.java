package com.pridalio.android.gamebase;

/**
 * GamebaseCore initializes it with the configuration and adds it to the launching info's
 * listeners; nothing in this build reads either, so it keeps nothing.
 */
final class EventManager extends LaunchingInfoObserver {
    private static final EventManager INSTANCE = new EventManager();

    private EventManager() {
    }

    static EventManager getInstance() {
        return INSTANCE;
    }

    void initialize(GamebaseConfiguration configuration) {
    }
}
