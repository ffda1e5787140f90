/*
 * Carries the app identity fixed at construction and the user credentials set later.
 * SetGameUserDataRequest reads all six values straight into each request body.
 */
package com.pridalio.android.gamebase.analytics.request;

/**
 * The app and the signed-in user stamped on every analytics request.
 */
public class AnalyticsClient {
    /**
     * These are package-private finals, read directly by the request classes of this package.
     */
    final String appId;
    final String appVersion;
    final String serverApiVersion;
    /**
     * The user fields stay null until their setters run, so a request built before that reads
     * nulls.
     */
    private String userId;
    private String accessToken;
    private String gamebaseToken;

    public AnalyticsClient(String appId, String appVersion, String serverApiVersion) {
        this.appId = appId;
        this.appVersion = appVersion;
        this.serverApiVersion = serverApiVersion;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    String getGamebaseToken() {
        return gamebaseToken;
    }

    public void setGamebaseToken(String gamebaseToken) {
        this.gamebaseToken = gamebaseToken;
    }
}
