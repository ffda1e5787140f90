/*
 * Builds the issue body from the user's mapping key, device id, app id and session key.
 */
package com.pridalio.android.gamebase.auth.request;

import com.pridalio.android.gamebase.base.network.GamebaseRequest;

/**
 * Issues a transfer account (id and password) to the signed-in user.
 */
public class IssueTransferAccountRequest extends GamebaseRequest {
    public static final String API_ID = "auth.transferAccount.issue";

    /**
     * The four fields match AskTransferAccountRequest, and only API_ID differs.
     */
    public IssueTransferAccountRequest(String idpMappingKey, String deviceId, String appId, String sessionKey) {
        super(API_ID);
        put("idpMappingKey", idpMappingKey);
        put("deviceId", deviceId);
        put("appId", appId);
        put("sessionKey", sessionKey);
    }
}
