package com.pridalio.android.gamebase;

import com.pridalio.android.gamebase.auth.data.AuthToken;
import com.pridalio.android.gamebase.auth.listener.AuthTokenListener;

import java.util.concurrent.ScheduledExecutorService;

/**
 * GamebaseCore initializes it and adds it to the auth token listeners; nothing in this build
 * reads a cache, so it keeps neither its dependencies nor the token.
 */
final class CacheManager implements AuthTokenListener {
    private static final CacheManager INSTANCE = new CacheManager();

    private CacheManager() {
    }

    static CacheManager getInstance() {
        return INSTANCE;
    }

    void initialize(NetworkManager networkManager, ScheduledExecutorService executor, ConfigManager configManager) {
    }

    @Override
    public void updateAuthToken(AuthToken authToken, String gamebaseToken) {
    }
}
