package com.milevo.mobill.api.core;

/**
 * The IAP server path table, appended to InAppConfiguration.getAPIHost(). RESERVE, VERIFY and
 * MULTIPLE_VERIFY take the market id, QUERY_ITEMS takes the app id.
 */
public enum InAppApi {
    RESERVE("/inapp/v1/markets/%s/payments/reserve"),
    VERIFY("/inapp/v1/markets/%s/payments/verify"),
    MULTIPLE_VERIFY("/inapp/v1/markets/%s/payments/verify/multiple"),
    QUERY_ITEMS("/inapp/v1/apps/%d/items"),
    QUERY_PURCHASES("/inapp/v1/payments/unconsumed"),
    CONSUME("/inapp/v1/payments/consume");

    private final String uri;

    InAppApi(String uri) {
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }
}
