/*
 * Declares the four asynchronous transfer-account operations, each answered through its own
 * callback type. Querying, issuing and renewing return a TransferAccountInfo. Logging in with the
 * transfer id and password returns the AuthToken of the account's owner. The four callback types
 * share the same two-method shape and differ only in the data type.
 */
package com.pridalio.android.gamebase.auth.transfer;

import com.pridalio.android.gamebase.auth.data.AuthToken;
import com.pridalio.android.gamebase.auth.transfer.data.TransferAccountInfo;
import com.pridalio.android.gamebase.auth.transfer.data.TransferAccountRenewConfiguration;
import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.base.auth.AuthProviderConfiguration;
import com.pridalio.android.gamebase.base.auth.IdpLoginData;

/**
 * The transfer-account requests. Success calls only onSuccess; failure calls onComplete with null
 * data and the error.
 */
public interface TransferAccount {
    /**
     * The mapping key and device id identify the signed-in user whose transfer account is asked
     * for.
     */
    void askTransferAccount(String idpMappingKey, String deviceId, AskTransferAccountCallback callback);

    void issueTransferAccount(String idpMappingKey, String deviceId, IssueTransferAccountCallback callback);

    /**
     * The configuration's mode and target decide which id and password values, if any, the renewal
     * sends.
     */
    void renewTransferAccount(String idpMappingKey, String deviceId,
            TransferAccountRenewConfiguration transferAccountRenewConfiguration, RenewTransferAccountCallback callback);

    /**
     * The transfer id and password come from idpLogin, and configuration names the provider to map
     * this device with.
     */
    void requestTransferAccountWithIdpLogin(String mappingKey, String deviceId, AuthProviderConfiguration configuration,
            IdpLoginData idpLogin, TransferAccountWithIdpLoginCallback callback);

    interface AskTransferAccountCallback {
        void onSuccess(TransferAccountInfo transferAccountInfo);

        /**
         * A caller should treat this call as the error path, since the info is null there.
         */
        void onComplete(TransferAccountInfo transferAccountInfo, GamebaseException exception);
    }

    interface IssueTransferAccountCallback {
        void onSuccess(TransferAccountInfo transferAccountInfo);

        void onComplete(TransferAccountInfo transferAccountInfo, GamebaseException exception);
    }

    interface RenewTransferAccountCallback {
        void onSuccess(TransferAccountInfo transferAccountInfo);

        void onComplete(TransferAccountInfo transferAccountInfo, GamebaseException exception);
    }

    interface TransferAccountWithIdpLoginCallback {
        void onSuccess(AuthToken authToken);

        /**
         * On failure the token is null, so callers must not read it here.
         */
        void onComplete(AuthToken authToken, GamebaseException exception);
    }
}
