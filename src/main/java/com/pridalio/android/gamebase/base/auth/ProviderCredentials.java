package com.pridalio.android.gamebase.base.auth;

import android.support.annotation.Nullable;

import java.util.Map;

/**
 * A sign-in the game made with a provider itself: the map holds "providerName" and that
 * provider's "accessToken". A null map is kept as no credentials.
 */
public final class ProviderCredentials {
    public static final String PROVIDER_NAME = "providerName";
    public static final String ACCESS_TOKEN = "accessToken";

    @Nullable
    private final Map<String, Object> credentials;

    public ProviderCredentials(@Nullable Map<String, Object> credentials) {
        this.credentials = credentials;
    }

    @Nullable
    public String getProviderName() {
        return get(PROVIDER_NAME);
    }

    @Nullable
    public String getAccessToken() {
        return get(ACCESS_TOKEN);
    }

    @Nullable
    private String get(String key) {
        if (credentials == null || !(credentials.get(key) instanceof String)) {
            return null;
        }
        return (String) credentials.get(key);
    }
}
