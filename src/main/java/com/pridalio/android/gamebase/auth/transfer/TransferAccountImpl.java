/*
 * Sends account-transfer calls to the server and turns each reply into a typed callback result.
 * Every public operation builds a request from the caller's values plus the app id and session key
 * held since construction, hands it to the client, and then sorts the reply three ways. A
 * transport exception is passed on as is, a server-side failure is converted by ServerErrorParser,
 * and a success is parsed into a value object, with parse errors reported as invalid JSON. Renewal
 * checks its password locally first and may fail without sending any request.
 */
package com.pridalio.android.gamebase.auth.transfer;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pridalio.android.gamebase.GamebaseClient;
import com.pridalio.android.gamebase.auth.ServerErrorParser;
import com.pridalio.android.gamebase.auth.data.AuthToken;
import com.pridalio.android.gamebase.auth.request.AskTransferAccountRequest;
import com.pridalio.android.gamebase.auth.request.IssueTransferAccountRequest;
import com.pridalio.android.gamebase.auth.request.RenewTransferAccountRequest;
import com.pridalio.android.gamebase.auth.request.TransferAccountWithIdpLoginRequest;
import com.pridalio.android.gamebase.auth.transfer.data.RenewalModeType;
import com.pridalio.android.gamebase.auth.transfer.data.RenewalTargetType;
import com.pridalio.android.gamebase.auth.transfer.data.TransferAccountFailInfo;
import com.pridalio.android.gamebase.auth.transfer.data.TransferAccountInfo;
import com.pridalio.android.gamebase.auth.transfer.data.TransferAccountRenewConfiguration;
import com.pridalio.android.gamebase.base.GamebaseError;
import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.base.JsonUtil;
import com.pridalio.android.gamebase.base.ValueObject;
import com.pridalio.android.gamebase.base.auth.AuthProviderConfiguration;
import com.pridalio.android.gamebase.base.auth.IdpLoginData;
import com.pridalio.android.gamebase.base.log.Logger;
import com.pridalio.android.gamebase.base.network.GamebaseRequest;
import com.pridalio.android.gamebase.network.GamebaseResponse;
import com.pridalio.android.gamebase.network.ResponseCallback;

import java.util.regex.Pattern;

public final class TransferAccountImpl implements TransferAccount {
    /**
     * Allows only ASCII letters, digits and the symbols ! @ # $ % ^ & * ( ) _ + - = ~, with no
     * length limit; for example "Ab1!" passes while "ab c" fails on the space.
     */
    public static final String ACCOUNT_PASSWORD_PATTERN = "[a-zA-Z0-9\\!@#\\$%\\^&*()_\\+\\-\\=~]*";
    /**
     * Extra key under which requestTransferAccountWithIdpLogin attaches parsed failure details to
     * the exception it reports, so callers must read the details back with this same key.
     */
    public static final String FAIL_TRANSFER_ACCOUNT_KEY = "failTransferAccount";
    private static final String TAG = TransferAccountImpl.class.getSimpleName();

    private final GamebaseClient client;
    private final String appId;
    private final String sessionKey;

    /**
     * The three values are stored once and reused by every operation; appId and sessionKey are
     * added to each request object alongside the per-call arguments.
     */
    public TransferAccountImpl(GamebaseClient client, String appId, String sessionKey) {
        this.client = client;
        this.appId = appId;
        this.sessionKey = sessionKey;
    }

    @Override
    public void askTransferAccount(@NonNull String idpMappingKey, @NonNull String deviceId,
            @NonNull final TransferAccount.AskTransferAccountCallback callback) {
        Logger.d(TAG, "askTransferAccount()");

        // The reply arrives later in the anonymous callback, so this method returns before any
        // result is known and every outcome reaches the caller only through the callback.
        final AskTransferAccountRequest askTransferAccountRequest = new AskTransferAccountRequest(idpMappingKey, deviceId, appId, sessionKey);
        client.request(askTransferAccountRequest, new ResponseCallback() {
            @Override
            public void onResponse(@NonNull GamebaseRequest gamebaseRequest, @Nullable GamebaseResponse response,
                    @Nullable GamebaseException gamebaseException) {
                // A non-null exception means no usable reply arrived; response is read only on the
                // other branches, which rely on it being non-null whenever no exception is given.
                if (null != gamebaseException) {
                    Logger.d(TAG,
                            "askTransferAccount failed(" + gamebaseException.toString() + ").");
                    callback.onComplete(null, gamebaseException);
                } else if (!response.isSuccess()) {
                    Logger.v(TAG,
                            "Request askTransferAccount failed (" + response.toJsonString() + ")");
                    // The server's error body is mapped to an exception tagged with the transfer
                    // class name and the API label passed here.
                    GamebaseException exception =  ServerErrorParser.toGamebaseException(
                            "com.pridalio.android.gamebase.auth.transfer.AuthTransfer",
                            "getTransferAccount",
                            response);
                    callback.onComplete(null, exception);
                } else {
                    try {
                        // The result object is serialized back to a JSON string and parsed again
                        // into TransferAccountInfo; any failure in that round trip, including a
                        // malformed result, lands in the catch below instead of escaping into the
                        // client.
                        TransferAccountInfo transferAccountInfo = ValueObject.fromJson(
                                JsonUtil.toJSONString(response.getResultObject()), TransferAccountInfo.class);
                        callback.onSuccess(transferAccountInfo);
                    } catch (Exception e) {
                        Logger.e(TAG, "An exception occur when try to askTransferAccount : " + e.getMessage());
                        // Parse failures are reported as INVALID_JSON_FORMAT with the original
                        // exception attached, so callers see a failed completion rather than a
                        // null success.
                        GamebaseException parseError = GamebaseError.newError(
                                "com.pridalio.android.gamebase.auth.transfer.AuthTransfer",
                                GamebaseError.INVALID_JSON_FORMAT,
                                e);
                        callback.onComplete(null, parseError);
                    }
                }
            }
        });
    }

    @Override
    public void issueTransferAccount(
            @NonNull String idpMappingKey,
            @NonNull String deviceId,
            @NonNull final TransferAccount.IssueTransferAccountCallback callback) {
        Logger.d(TAG, "issueTransferAccount()");

        // Same request-and-reply handling as askTransferAccount, only with an issue request;
        // success again yields TransferAccountInfo.
        final IssueTransferAccountRequest issueTransferAccountRequest = new IssueTransferAccountRequest(idpMappingKey, deviceId, appId, sessionKey);
        client.request(issueTransferAccountRequest, new ResponseCallback() {
            @Override
            public void onResponse(@NonNull GamebaseRequest gamebaseRequest, @Nullable GamebaseResponse response,
                    @Nullable GamebaseException gamebaseException) {
                if (null != gamebaseException) {
                    Logger.d(TAG,
                            "issueTransferAccount failed(" + gamebaseException.toString() + ").");
                    callback.onComplete(null, gamebaseException);
                } else if (!response.isSuccess()) {
                    Logger.v(TAG,
                            "Request issueTransferAccount failed (" + response.toJsonString() + ")");
                    GamebaseException exception =  ServerErrorParser.toGamebaseException(
                            "com.pridalio.android.gamebase.auth.transfer.AuthTransfer",
                            "issueTransferAccount",
                            response);
                    callback.onComplete(null, exception);
                } else {
                    try {
                        TransferAccountInfo transferAccountInfo = ValueObject.fromJson(
                                JsonUtil.toJSONString(response.getResultObject()), TransferAccountInfo.class);
                        callback.onSuccess(transferAccountInfo);
                    } catch (Exception e) {
                        Logger.e(TAG, "An exception occur when try to issueTransferAccount : " + e.getMessage());
                        GamebaseException parseError = GamebaseError.newError(
                                "com.pridalio.android.gamebase.auth.transfer.AuthTransfer",
                                GamebaseError.INVALID_JSON_FORMAT,
                                e);
                        callback.onComplete(null, parseError);
                    }
                }
            }
        });
    }

    @Override
    public void renewTransferAccount(
            String idpMappingKey,
            String deviceId,
            TransferAccountRenewConfiguration transferAccountRenewConfiguration,
            final TransferAccount.RenewTransferAccountCallback callback) {
        // The configuration must not be null: its getters are called here before validation, so a
        // null argument throws instead of reaching the callback.
        RenewalModeType renewMode = transferAccountRenewConfiguration.getRenewalModeType();
        RenewalTargetType target = transferAccountRenewConfiguration.getRenewalTargetType();
        String accountId = transferAccountRenewConfiguration.getAccountId();
        String accountPassword = transferAccountRenewConfiguration.getAccountPassword();

        Logger.d(TAG, "renewTransferAccount()");

        // Validation runs before any network call; on failure the callback completes
        // synchronously, on the caller's thread, with INVALID_PARAMETER, and nothing is sent.
        if (!isValidRenewConfiguration(transferAccountRenewConfiguration)) {
            callback.onComplete(null, GamebaseError.newErrorWithAppendMessage("com.pridalio.android.gamebase.auth.transfer.AuthTransfer",
                    GamebaseError.INVALID_PARAMETER,
                    "The Account Password should be alphabet or number or one of the !@#$%^&*()_+-=."));
            return;
        }

        // Mode, target, account id and password all travel with the request; the password may be
        // null here only when the mode is AUTO, since validation rejects a null password
        // otherwise.
        RenewTransferAccountRequest renewTransferAccountRequest = new RenewTransferAccountRequest(idpMappingKey, deviceId, renewMode, target, accountId, accountPassword, appId, sessionKey);
        client.request(renewTransferAccountRequest, new ResponseCallback() {
            @Override
            public void onResponse(@NonNull GamebaseRequest gamebaseRequest,
                    @Nullable GamebaseResponse response, @Nullable GamebaseException gamebaseException) {
                if (null != gamebaseException) {
                    Logger.d(TAG,
                            "renewTransferAccount failed(" + gamebaseException.toString() + ").");
                    callback.onComplete(null, gamebaseException);
                } else if (!response.isSuccess()) {
                    Logger.v(TAG,
                            "renewTransferAccount failed.(" + response.toJsonString() + ").");

                    GamebaseException exception = ServerErrorParser.toGamebaseException(
                            "com.pridalio.android.gamebase.auth.transfer.AuthTransfer",
                            "renewTransferAccount",
                            response);
                    callback.onComplete(null, exception);
                } else {
                    try {
                        TransferAccountInfo transferAccountInfo = ValueObject.fromJson(
                                JsonUtil.toJSONString(response.getResultObject()), TransferAccountInfo.class);
                        callback.onSuccess(transferAccountInfo);
                    } catch (Exception e) {
                        Logger.e(TAG,
                                "An exception occurred from renewTransferAccount : " + e.getMessage());
                        GamebaseException parseError = GamebaseError.newError(
                                "com.pridalio.android.gamebase.auth.transfer.AuthTransfer",
                                GamebaseError.INVALID_JSON_FORMAT,
                                e);
                        callback.onComplete(null, parseError);
                    }
                }
            }
        });
    }

    @Override
    public void requestTransferAccountWithIdpLogin(String mappingKey, String deviceId,
            AuthProviderConfiguration configuration,
            IdpLoginData idpLogin, final TransferAccount.TransferAccountWithIdpLoginCallback callback) {
        Logger.d(TAG, "requestTransferAccountWithIdpLogin()");

        // Sends the IdP login data together with the provider configuration; unlike the other
        // operations, a success yields an auth token rather than transfer account info.
        TransferAccountWithIdpLoginRequest request = new TransferAccountWithIdpLoginRequest(mappingKey, deviceId, configuration, idpLogin, appId, sessionKey);
        client.request(request, new ResponseCallback() {
            @Override
            public void onResponse(@NonNull GamebaseRequest gamebaseRequest,
                    @Nullable GamebaseResponse response,
                    @Nullable GamebaseException gamebaseException) {
                if (null != gamebaseException) {
                    Logger.d(TAG, "requestTransferAccountWithIdpLogin failed(" + gamebaseException.toString() + ").");
                    callback.onComplete(null, gamebaseException);
                } else if (!response.isSuccess()) {
                    Logger.v(TAG, "requestTransferAccountWithIdpLogin failed.(" +
                            response.toJsonString() + ").");
                    GamebaseException exception = ServerErrorParser.toGamebaseException(
                            "com.pridalio.android.gamebase.auth.transfer.AuthTransfer",
                            "transferAccountWithIdPLogin",
                            response);
                    // Failure details are optional: when the server includes error data, it is
                    // parsed into TransferAccountFailInfo and attached under
                    // FAIL_TRANSFER_ACCOUNT_KEY. A parse error here is only logged, so the
                    // callback still receives the server error built above.
                    try {
                        if (null != response.getErrorData()) {
                            TransferAccountFailInfo transferFailInfo
                                    = ValueObject.fromJson(response.getErrorData().toString(),
                                    TransferAccountFailInfo.class);
                            exception.putExtra(FAIL_TRANSFER_ACCOUNT_KEY, transferFailInfo);
                            Logger.d(TAG, transferFailInfo.toString());
                        }
                    } catch (Exception e) {
                        Logger.e(TAG, "Exception occur when parsing requestTransferAccountWithIdpLogin field(" + e.getMessage() + ")");
                    }
                    callback.onComplete(null, exception);
                } else {
                    try {
                        // The whole response JSON is parsed into AuthToken, not only the result
                        // object as in the other success branches.
                        AuthToken authToken = ValueObject.fromJson(response.toJsonString(), AuthToken.class);
                        callback.onSuccess(authToken);
                    } catch (Exception e) {
                        Logger.e(TAG,
                                "An exception occurred from requestTransferAccountWithIdpLogin : " + e.getMessage());
                        GamebaseException parseError = GamebaseError.newError(
                                "com.pridalio.android.gamebase.auth.transfer.AuthTransfer",
                                GamebaseError.INVALID_JSON_FORMAT,
                                e);
                        callback.onComplete(null, parseError);
                    }
                }
            }
        });
    }

    /**
     * Returns true at once for AUTO mode with no password. In every other case, including AUTO
     * with a password set, the password must pass isValidPassword, so a null password in any
     * non-AUTO mode is rejected.
     */
    public boolean isValidRenewConfiguration(
            TransferAccountRenewConfiguration transferAccountRenewConfiguration) {
        // Automatic renewal may leave the password unset.
        if (transferAccountRenewConfiguration.getAccountPassword() == null &&
                transferAccountRenewConfiguration.getRenewalModeType() == RenewalModeType.AUTO) {
            return true;
        }

        return isValidPassword(transferAccountRenewConfiguration.getAccountPassword());
    }

    public boolean isValidPassword(String password) {
        // The pattern is compiled on every call; nothing is cached between validations. An unset
        // password is not valid.
        Pattern pattern = Pattern.compile(ACCOUNT_PASSWORD_PATTERN);
        // matches() must cover the entire string, so a single disallowed character anywhere, such
        // as a space or a non-ASCII letter, makes the result false.
        return password != null && pattern.matcher(password).matches();
    }
}
