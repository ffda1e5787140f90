package com.pridalio.android.gamebase.base.network;

/**
 * The server address a connection attempt went to.
 */
public class ConnectionResult {
    private final String serverUrl;

    public ConnectionResult(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getServerUrl() {
        return serverUrl;
    }
}
