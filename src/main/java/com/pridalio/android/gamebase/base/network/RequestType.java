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
    public boolean equals(Object o) {
        return o instanceof RequestType && apiId.equals(((RequestType) o).apiId);
    }

    @Override
    public int hashCode() {
        return apiId.hashCode();
    }

    @Override
    public String toString() {
        return apiId;
    }
}
