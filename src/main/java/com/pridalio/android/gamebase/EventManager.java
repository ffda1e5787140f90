package com.pridalio.android.gamebase;

/**
 * Holds the configuration the SDK was initialised with.
 */
final class EventManager extends LaunchingInfoObserver {
    private static final EventManager INSTANCE = new EventManager();

    private GamebaseConfiguration configuration;

    private EventManager() {
    }

    static EventManager getInstance() {
        return INSTANCE;
    }

    void initialize(GamebaseConfiguration configuration) {
        this.configuration = configuration;
    }
}
