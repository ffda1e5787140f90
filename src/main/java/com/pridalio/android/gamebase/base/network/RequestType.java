package com.pridalio.android.gamebase.base.network;

/**
 * Identifies a request by its server API id.
 */
public final class RequestType {
    private final String apiId;

    public RequestType(String apiId) {
        this.apiId = apiId;
    }

    public String getApiId() {
        return apiId;
    }

    @Override
    public String toString() {
        return apiId;
    }
}
