package com.pridalio.android.gamebase;

/**
 * The SDK's configuration holder handed to the cache manager.
 */
final class ConfigManager {
    private static final ConfigManager INSTANCE = new ConfigManager();

    private ConfigManager() {
    }

    static ConfigManager getInstance() {
        return INSTANCE;
    }
}
