package com.milevo.mobill.api.core;

import com.milevo.mobill.api.model.UserChannel;

/**
 * Configuration values set by InAppConfigurationManager and the register calls. The API host is
 * a setting: no server address is built in, the app (or a run) sets it with setAPIHost.
 */
public final class InAppConfiguration {

    static long appId;

    static InAppMarket inAppMarket;

    static InAppServer server = InAppServer.REAL;

    static UserChannel channel = UserChannel.GF;

    static boolean isDynamicallyRegisteredAppId;

    static boolean isDynamicallyRegisteredMarketId;

    static boolean isDynamicallyRegisteredServerPhase;

    private static String apiHost;

    private InAppConfiguration() {
    }

    /**
     * Base URL of the IAP server, e.g. "http://127.0.0.1:8080", without a trailing slash.
     */
    public static void setAPIHost(String host) {
        apiHost = host;
    }

    public static String getAPIHost() {
        return apiHost;
    }
}
