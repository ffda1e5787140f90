package com.pridalio.android.gamebase.auth.request;

import com.pridalio.android.gamebase.auth.transfer.data.RenewalModeType;
import com.pridalio.android.gamebase.auth.transfer.data.RenewalTargetType;
import com.pridalio.android.gamebase.base.network.GamebaseRequest;

/**
 * Renews the signed-in user's transfer account: with the given password (and id) when MANUAL, with
 * server-made values when AUTO (id and password then stay out of the body).
 */
public class RenewTransferAccountRequest extends GamebaseRequest {
    public static final String API_ID = "auth.transferAccount.renew";

    public RenewTransferAccountRequest(String idpMappingKey, String deviceId, RenewalModeType renewalModeType,
            RenewalTargetType renewalTargetType, String accountId, String password, String appId, String sessionKey) {
        super(API_ID);
        put("idpMappingKey", idpMappingKey);
        put("deviceId", deviceId);
        put("renewalModeType", renewalModeType.name());
        put("renewalTargetType", renewalTargetType.name());
        put("id", accountId);
        put("password", password);
        put("appId", appId);
        put("sessionKey", sessionKey);
    }
}
