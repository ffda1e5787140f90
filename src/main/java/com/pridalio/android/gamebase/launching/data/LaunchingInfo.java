package com.pridalio.android.gamebase.launching.data;

import android.support.annotation.Nullable;

import com.pridalio.android.gamebase.base.ValueObject;

import java.util.Map;

/**
 * The platform server's launching answer:
 * {"status": {"code", "message"}, "app": {"appId", "appVersion", "storeCode", "csUrl",
 * "idP": {providerName: {"clientId", "clientSecret", "additional" (JSON text)}}}}.
 */
public class LaunchingInfo extends ValueObject {
    private LaunchingStatus status;
    private App app;

    static class App {
        String appId;
        String appVersion;
        String storeCode;
        String csUrl;
        Map<String, Map<String, Object>> idP;
    }

    public LaunchingStatus getStatus() {
        return status;
    }

    @Nullable
    public String getCsUrl() {
        return app == null ? null : app.csUrl;
    }

    /**
     * The IdP console settings of one provider (clientId, clientSecret, additional), or null.
     */
    @Nullable
    public Map<String, Object> getIdP(String providerName) {
        return app == null || app.idP == null ? null : app.idP.get(providerName);
    }
}
