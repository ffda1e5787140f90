package com.pridalio.android.gamebase.auth.request;

import com.pridalio.android.gamebase.base.auth.AuthProviderConfiguration;
import com.pridalio.android.gamebase.base.auth.IdpLoginData;
import com.pridalio.android.gamebase.base.network.GamebaseRequest;

/**
 * Logs in to the user that owns a transfer account, with its id and password. The provider
 * configuration names the provider this device is then mapped with.
 */
public class TransferAccountWithIdpLoginRequest extends GamebaseRequest {
    public static final String API_ID = "auth.transferAccount.login";

    public TransferAccountWithIdpLoginRequest(String mappingKey, String deviceId, AuthProviderConfiguration configuration,
            IdpLoginData idpLoginData, String appId, String sessionKey) {
        super(API_ID);
        put("mappingKey", mappingKey);
        put("deviceId", deviceId);
        put("providerName", configuration.getProviderName());
        put("idP", configuration.getData());
        put("id", idpLoginData.getAccountId());
        put("password", idpLoginData.getAccountPassword());
        put("appId", appId);
        put("sessionKey", sessionKey);
    }
}
