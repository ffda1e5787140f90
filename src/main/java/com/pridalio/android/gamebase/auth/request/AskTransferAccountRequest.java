/*
 * Builds the query body from the user's mapping key, device id, app id and session key.
 */
package com.pridalio.android.gamebase.auth.request;

import com.pridalio.android.gamebase.base.network.GamebaseRequest;

/**
 * Asks for the transfer account issued to the signed-in user.
 */
public class AskTransferAccountRequest extends GamebaseRequest {
    public static final String API_ID = "auth.transferAccount.query";

    /**
     * The four fields match IssueTransferAccountRequest, and only API_ID differs.
     */
    public AskTransferAccountRequest(String idpMappingKey, String deviceId, String appId, String sessionKey) {
        super(API_ID);
        put("idpMappingKey", idpMappingKey);
        put("deviceId", deviceId);
        put("appId", appId);
        put("sessionKey", sessionKey);
    }
}
