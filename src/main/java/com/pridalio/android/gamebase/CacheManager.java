package com.pridalio.android.gamebase;

import com.pridalio.android.gamebase.auth.data.AuthToken;
import com.pridalio.android.gamebase.auth.listener.AuthTokenListener;

import java.util.concurrent.ScheduledExecutorService;

/**
 * Holds its dependencies and the latest auth token.
 */
final class CacheManager implements AuthTokenListener {
    private static final CacheManager INSTANCE = new CacheManager();

    private NetworkManager networkManager;
    private ScheduledExecutorService executor;
    private ConfigManager configManager;
    private AuthToken authToken;
    private String gamebaseToken;

    private CacheManager() {
    }

    static CacheManager getInstance() {
        return INSTANCE;
    }

    void initialize(NetworkManager networkManager, ScheduledExecutorService executor, ConfigManager configManager) {
        this.networkManager = networkManager;
        this.executor = executor;
        this.configManager = configManager;
    }

    @Override
    public void updateAuthToken(AuthToken authToken, String gamebaseToken) {
        this.authToken = authToken;
        this.gamebaseToken = gamebaseToken;
    }
}
