/*
 * Adapts the Purchasable interface to the in-app purchase SDK, which is reached through the static
 * InAppPurchases.InAppPurchase object. initializePurchase must run before the request methods: it
 * registers the server phase, debug mode, app id, optional market id and user id with the SDK, and
 * it records the store code. Every SDK-backed request checks that store code first, so the "TS"
 * store is rejected before the SDK is called. Each such request passes the SDK an anonymous
 * callback that turns any SDK exception into a GamebaseException through getResultError, rejects a
 * null result, parses the JSON with IapResultParser, and ends every path in one onSuccess or
 * onFailure call. requestPurchase alone uses the shared processing flag, which rejects a second
 * purchase while one is running.
 */
package com.pridalio.android.gamebase.purchase.iap;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.milevo.mobill.api.core.InAppServer;
import com.milevo.mobill.api.exception.InAppExceptionType;
import com.pridalio.android.gamebase.base.GamebaseError;
import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.base.log.Logger;
import com.pridalio.android.gamebase.base.purchase.Purchasable;
import com.pridalio.android.gamebase.base.purchase.PurchasableItem;
import com.pridalio.android.gamebase.base.purchase.PurchasableReceipt;
import com.pridalio.android.gamebase.base.purchase.PurchasableRetryTransactionResult;
import com.pridalio.android.gamebase.base.purchase.PurchaseConfiguration;
import com.pridalio.android.gamebase.purchase.iap.util.IapResultParser;
import com.pridalio.android.iap.InAppPurchase;
import com.pridalio.android.iap.InAppPurchases;
import com.pridalio.android.iap.exception.InAppPurchaseException;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class PurchaseIAPAdapter implements Purchasable {
    /**
     * Error domain attached to every GamebaseError and GamebaseException this adapter creates.
     */
    private static final String DOMAIN = "com.pridalio.android.gamebase.purchase.iap.PurchaseIAPAdapter";
    private static final String TAG = "PurchaseIAPAdapter";

    /**
     * Only written to the log in init; it is not sent to the SDK.
     */
    private static final String VERSION = "2.5.0";

    /**
     * Copied from the zone configuration in initializePurchase and may be null or empty. It stays
     * null until then, and a null or empty value never matches "TS", so the v16 check lets every
     * request through before initialization.
     */
    private String mStoreCode = null;
    /**
     * Stored by init and returned unchanged by getProviderName; it is null until init runs.
     */
    private String mProviderName = null;

    /**
     * An AtomicBoolean makes each get and set visible across threads. requestPurchase sets it, and
     * the purchase callback or the catch block clears it.
     */
    private AtomicBoolean mIsProcessingPurchase = new AtomicBoolean(false);

    private boolean getIsProcessingPurchase() {
        return mIsProcessingPurchase.get();
    }

    private void setIsProcessingPurchase(boolean isProcessing) {
        mIsProcessingPurchase.set(isProcessing);
    }

    /**
     * Returns null when e is null, and the callbacks read null as "no SDK error". Otherwise it
     * searches InAppExceptionType.values() for a constant whose error code equals e's code, and
     * the first match decides the result. For example, a USER_CANCEL code yields 4002 with no
     * appended text. A matched type without its own case yields 4201 with the type's message
     * appended.
     */
    private GamebaseException getResultError(InAppPurchaseException e) {
        if (e != null) {
            final int errorCode = e.getErrorCode();
            for (InAppExceptionType errorType : InAppExceptionType.values()) {
                if (errorType.getErrorCode() == errorCode) {
                    switch (errorType) {
                        // User cancel and forced termination both map to 4002 and are logged at
                        // debug level, while the insufficient-cash case and the default case log
                        // warnings.
                        case USER_CANCEL:
                            Logger.d(TAG, "User canceled purchase.");
                            return GamebaseError.newError(DOMAIN,
                                4002);
                        case FORCED_TERMINATION_ERROR:
                            Logger.d(TAG, "Activity has been forcibly terminated.");
                            return GamebaseError.newError(DOMAIN,
                                4002);
                        case INAPP_ONGATE_CASH_INSUFFICIENT_ERROR:
                            Logger.w(TAG, "Ongate cash is insufficient.");
                            return GamebaseError.newError(DOMAIN,
                                4004);
                        default:
                            Logger.w(TAG, "[InAppPurchaseException] errorType : " + errorType.getMessage() + ", exception : " + e.getMessage());
                            // The default case wraps e in a GamebaseException that keeps the SDK's
                            // error code and message, so the original cause travels with the 4201
                            // error.
                            return GamebaseError.newErrorWithAppendMessage(DOMAIN, 4201, errorType.getMessage(),
                                    new GamebaseException(InAppPurchaseException.class.getSimpleName(), errorCode, e.getMessage(), e));
                    }
                }
            }

            // Reached only when no InAppExceptionType constant has e's error code; e is then
            // attached directly, without a type message.
            return GamebaseError.newErrorWithAppendMessage(DOMAIN, 4201,
                    "There is not defined errorType in the InAppPurchaseErrorType.", e);
        }
        // A null return lets the callers move on to their null-result check.
        return null;
    }

    /**
     * Check whether current StoreCode is OneStore v16.
     */
    private boolean isStoreCodeIsOneStoreV16() {
        // One store v16 is "TS".
        return mStoreCode != null && mStoreCode.equalsIgnoreCase("TS");
    }

    /**
     * Only logs the adapter and SDK versions and stores the provider name; all SDK configuration
     * happens in initializePurchase.
     */
    @Override
    public void init(Activity activity, String providerName) {
        String iapSdkVersion = InAppPurchases.getSdkVersion();
        Logger.d(TAG, "Purchase IAP Adapter Version: " + VERSION);
        Logger.d(TAG, "TOAST Cloud IAP SDK Version: " + iapSdkVersion);

        mProviderName = providerName;
    }

    @Override
    public String getProviderName() {
        return mProviderName;
    }

    @Override
    public void initializePurchase(@NonNull Activity activity, @NonNull PurchaseConfiguration zoneConfiguration, @Nullable InitializeCallback initCallback) {
        Logger.d(TAG, "initializePurchase(" + zoneConfiguration.toString() + ")");

        // REAL is the starting value, and the default branch also maps any unlisted zoneType to
        // REAL. The match is case-sensitive: "alpha" gives ALPHA, but "ALPHA" falls to REAL. A
        // null zoneType makes the string switch throw NullPointerException before anything is
        // registered.
        InAppServer appServer = InAppServer.REAL;
        switch (zoneConfiguration.zoneType) {
            case "alpha":
                appServer = InAppServer.ALPHA;
                break;
            case "beta":
                appServer = InAppServer.BETA;
                break;
            case "real":
            default:
                appServer = InAppServer.REAL;
                break;
        }

        // These registrations change static SDK state, so they apply to every later SDK call, not
        // just to this adapter instance.
        InAppPurchases.InAppPurchase.registerServerPhase(appServer);
        InAppPurchases.InAppPurchase.setDebugMode(zoneConfiguration.debugMode);

        InAppPurchases.InAppPurchase.registerAppId(zoneConfiguration.appId);

        // The market id is registered only for a non-empty store code. The code is still stored in
        // mStoreCode either way, so a null or empty value simply never matches "TS".
        if (!TextUtils.isEmpty(zoneConfiguration.storeCode)) {
            InAppPurchases.InAppPurchase.registerMarketId(zoneConfiguration.storeCode);
        }
        InAppPurchases.InAppPurchase.registerUserId(zoneConfiguration.userId);

        mStoreCode = zoneConfiguration.storeCode;

        // The callback is optional and, when given, is completed synchronously; this method has no
        // failure callback, so an exception from the registration calls above propagates to the
        // caller instead.
        if (initCallback != null) {
            initCallback.onComplete();
        }
    }

    @Override
    public void requestItemListAtIAPConsole(@NonNull Activity activity, @NonNull final ResultCallback<List<PurchasableItem>> callback) {
        Logger.d(TAG, "requestItemListAtIAPConsole()");

        // The "TS" store is rejected before any SDK call, with a 4201 error whose message points
        // to the other module.
        if (isStoreCodeIsOneStoreV16()) {
            callback.onFailure(GamebaseError.newErrorWithAppendMessage(DOMAIN, 4201,
            "Gamebase does not support OneStore v16 and before. Please use the OneStore v17 module.(use the \"iap-onestore-xxx.aar\")"));
            return;
        }

        // The catch reports exceptions thrown while the SDK call is being made; errors delivered
        // later arrive through onCallback instead.
        try {
            InAppPurchases.InAppPurchase.queryTCConsoleItems(activity, new InAppPurchase.ItemListCallback() {
                
                @Override
                public void onCallback(JSONArray result, InAppPurchaseException exception) {
                    Logger.d(TAG, "requestItemListAtIAPConsole.onCallback()");

                    // The exception is checked before the result, so a non-null exception wins
                    // even if a result is also present.
                    GamebaseException error = getResultError(exception);
                    if (error != null) {
                        callback.onFailure(error);
                        return;
                    } else if (result == null) {
                        Logger.w(TAG, "exception/result : null");

                        callback.onFailure(GamebaseError.newErrorWithAppendMessage(DOMAIN, 4201,
                                "The 'result(JSONArray)' is null!"));
                        return;
                    }

                    Logger.i(TAG, "result : " + result.toString());

                    // Parse the JSON result callback data to Purchasable Items instance.
                    List<PurchasableItem> purchasableItems = null;
                    // A parse failure drops the underlying exception and reports only a fixed 4201
                    // message.
                    try {
                        purchasableItems = IapResultParser.toPurchasableItemList(result);
                    } catch (Exception e) {
                        callback.onFailure(GamebaseError.newErrorWithAppendMessage(DOMAIN, 4201,
                                "Can't parse the JSON data to the list of the 'PurchasableItem' instance!"));
                        return;
                    }
                    callback.onSuccess(purchasableItems);
                }
            });
        } catch (Exception e) {
            callback.onFailure(new GamebaseException(DOMAIN
                    , 4201
                    , "Exception occured when calling requestItemListAtIAPConsole API"
                    , e));
        }
    }

    @Override
    public void requestItemListAtMarketConsole(@NonNull Activity activity, @NonNull ResultCallback<List<PurchasableItem>> callback) {
        Logger.d(TAG, "requestItemListAtMarketConsole()");

        // Market-console listing is not supported by this adapter: it always fails with code 10
        // and never calls the SDK or checks the store code.
        callback.onFailure(GamebaseError.newError(DOMAIN, 10));
    }

    @Override
    public void requestItemListOfNotConsumed(@NonNull Activity activity, @NonNull ResultCallback<List<PurchasableReceipt>> callback) {
        Logger.d(TAG, "requestItemListOfNotConsumed()");

        if (isStoreCodeIsOneStoreV16()) {
            callback.onFailure(GamebaseError.newErrorWithAppendMessage(DOMAIN, 4201,
                "Gamebase does not support OneStore v16 and before. Please use the OneStore v17 module.(use the \"iap-onestore-xxx.aar\")"));
            return;
        }

        try {
            // Lists purchases the SDK reports as not yet consumed; each JSON entry is parsed into
            // a PurchasableReceipt.
            InAppPurchases.InAppPurchase.queryPurchases(activity, new InAppPurchase.PurchaseListCallback() {
                
                @Override
                public void onCallback(JSONArray result, InAppPurchaseException exception) {
                    Logger.d(TAG, "requestItemListOfNotConsumed.onCallback()");

                    GamebaseException error = getResultError(exception);
                    if (error != null) {
                        callback.onFailure(error);
                        return;
                    } else if (result == null) {
                        Logger.w(TAG, "exception/result : null");

                        callback.onFailure(GamebaseError.newErrorWithAppendMessage(DOMAIN, 4201,
                                "The 'result(JSONArray)' is null!"));
                        return;
                    }

                    Logger.i(TAG, "result : " + result.toString());

                    // Parse the JSON result callback data to Purchasable Receipts instance.
                    List<PurchasableReceipt> purchasableReceipts = null;
                    try {
                        purchasableReceipts = IapResultParser.toPurchasableReceiptList(result);
                    } catch (Exception e) {
                        callback.onFailure(GamebaseError.newErrorWithAppendMessage(DOMAIN, 4201,
                                "Can't parse the JSON data to the list of the 'PurchasableReceipt' instance!"));
                        return;
                    }
                    callback.onSuccess(purchasableReceipts);
                }
            });
        } catch (Exception e) {
            callback.onFailure(new GamebaseException(DOMAIN
                    , 4201
                    , "Exception occured when calling requestItemListOfNotConsumed API"
                    , e));
        }
    }

    @Override
    public void requestItemListPurchasable(@NonNull Activity activity, @NonNull ResultCallback<List<PurchasableItem>> callback) {
        Logger.d(TAG, "requestItemListPurchasable()");

        if (isStoreCodeIsOneStoreV16()) {
            callback.onFailure(GamebaseError.newErrorWithAppendMessage(DOMAIN, 4201,
                "Gamebase does not support OneStore v16 and before. Please use the OneStore v17 module.(use the \"iap-onestore-xxx.aar\")"));
            return;
        }

        try {
            // Uses queryItems rather than queryTCConsoleItems, but both results are parsed into
            // PurchasableItem lists by the same parser method.
            InAppPurchases.InAppPurchase.queryItems(activity, new InAppPurchase.ItemListCallback() {
                
                @Override
                public void onCallback(JSONArray result, InAppPurchaseException exception) {
                    Logger.d(TAG, "requestItemListPurchasable.onCallback()");

                    GamebaseException error = getResultError(exception);
                    if (error != null) {
                        callback.onFailure(error);
                        return;
                    } else if (result == null) {
                        Logger.w(TAG, "exception/result : null");

                        callback.onFailure(GamebaseError.newErrorWithAppendMessage(DOMAIN, 4201,
                                "The 'result(JSONArray)' is null!"));
                        return;
                    }

                    Logger.i(TAG, "result : " + result.toString());

                    // Parse the JSON result callback data to Purchasable Items instance.
                    List<PurchasableItem> purchasableItems = null;
                    try {
                        purchasableItems = IapResultParser.toPurchasableItemList(result);
                    } catch (Exception e) {
                        callback.onFailure(GamebaseError.newErrorWithAppendMessage(DOMAIN, 4201,
                                "Can't parse the JSON data to the list of the 'PurchasableItem' instance!"));
                        return;
                    }
                    callback.onSuccess(purchasableItems);
                }
            });
        } catch (Exception e) {
            callback.onFailure(new GamebaseException(DOMAIN
                    , 4201
                    , "Exception occured when calling requestItemListPurchasable API"
                    , e));
        }
    }

    @Override
    public void requestPurchase(@NonNull Activity activity, final long itemSeq, @NonNull final ResultCallback<PurchasableReceipt> callback) {
        Logger.d(TAG, "requestPurchase(" + itemSeq + ")");

        // This check and the setIsProcessingPurchase(true) below keep one purchase in flight per
        // adapter. Every exit from the callback below, and the synchronous catch, must clear the
        // flag; a path that skips it makes every later requestPurchase fail with 4003.
        if (getIsProcessingPurchase()) {
            // The in-flight purchase still owns the flag, so this early return leaves it set and
            // reports 4003.
            Logger.w(TAG, "Not finished previous purchasing yet.");
            callback.onFailure(GamebaseError.newError(DOMAIN, 4003));
            return;
        }

        // This check runs before the flag is set, so rejecting the "TS" store leaves the adapter
        // free for later purchases.
        if (isStoreCodeIsOneStoreV16()) {
            callback.onFailure(GamebaseError.newErrorWithAppendMessage(DOMAIN, 4201,
                "Gamebase does not support OneStore v16 and before. Please use the OneStore v17 module.(use the \"iap-onestore-xxx.aar\")"));
            return;
        }

        setIsProcessingPurchase(true);

        try {
            // itemSeq is passed to the SDK unchanged; the result is one JSONObject, not an array.
            InAppPurchases.InAppPurchase.requestPurchase(activity, itemSeq, new InAppPurchase.PurchaseCallback() {
                
                @Override
                public void onCallback(JSONObject result, InAppPurchaseException exception) {
                    Logger.d(TAG, "requestPurchase.onCallback()");

                    GamebaseException error = getResultError(exception);
                    if (error != null) {
                        // The flag is cleared before the caller's callback runs, so a callback
                        // that starts a new purchase is not rejected as busy.
                        setIsProcessingPurchase(false);
                        callback.onFailure(error);
                        return;
                    } else if (result == null) {
                        Logger.w(TAG, "exception/result : null");
                        setIsProcessingPurchase(false);
                        callback.onFailure(GamebaseError.newErrorWithAppendMessage(DOMAIN, 4201,
                                "The 'result(JSONObject)' is null!"));
                        return;
                    }

                    Logger.i(TAG, "result : " + result.toString());

                    // Parse the JSON result callback data to Purchasable Receipt instance.
                    PurchasableReceipt purchasableReceipt = null;
                    try {
                        purchasableReceipt = IapResultParser.toPurchasableReceipt(result);
                    } catch (Exception e) {
                        setIsProcessingPurchase(false);
                        callback.onFailure(GamebaseError.newErrorWithAppendMessage(DOMAIN, 4201,
                                "Can't parse the JSON data to the PurchasableReceipt instance!"));
                        return;
                    }

                    // Clearing the flag before onSuccess follows the same order as the failure
                    // branches.
                    setIsProcessingPurchase(false);
                    callback.onSuccess(purchasableReceipt);
                }
            });
        } catch (Exception e) {
            // If the SDK call throws, the flag must be cleared here, because the callback above
            // may not run to clear it.
            setIsProcessingPurchase(false);
            callback.onFailure(new GamebaseException(DOMAIN
                    , 4201
                    , "Exception occured when calling requestPurchase API"
                    , e));
        }
    }

    @Override
    public void requestRetryTransaction(@NonNull Activity activity, @NonNull final ResultCallback<PurchasableRetryTransactionResult> callback) {
        Logger.d(TAG, "requestRetryTransaction()");

        if (isStoreCodeIsOneStoreV16()) {
            callback.onFailure(GamebaseError.newErrorWithAppendMessage(DOMAIN, 4201,
                "Gamebase does not support OneStore v16 and before. Please use the OneStore v17 module.(use the \"iap-onestore-xxx.aar\")"));
            return;
        }

        try {
            // Asks the SDK to process incomplete purchases and parses its single JSONObject into a
            // PurchasableRetryTransactionResult. It does not use the processing flag, so it is not
            // blocked by a running purchase.
            InAppPurchases.InAppPurchase.processesIncompletePurchases(activity, new InAppPurchase.IncompletePurchasesCallback() {
                
                @Override
                public void onCallback(JSONObject result, InAppPurchaseException exception) {
                    Logger.d(TAG, "requestRetryTransaction.onCallback()");

                    GamebaseException error = getResultError(exception);
                    if (error != null) {
                        callback.onFailure(error);
                        return;
                    } else if (result == null) {
                        Logger.w(TAG, "exception/result : null");

                        callback.onFailure(GamebaseError.newErrorWithAppendMessage(DOMAIN, 4201,
                                "The 'result(JSONObject)' is null!"));
                        return;
                    }

                    Logger.i(TAG, "result : " + result.toString());

                    // Parse the JSON result callback data to Purchasable Retry Transaction Result instance.
                    PurchasableRetryTransactionResult purchasableRetryTransactionResult = null;
                    try {
                        // As in the other callbacks, a parse exception is replaced by a fixed 4201
                        // message without its cause.
                        purchasableRetryTransactionResult = IapResultParser.toRetryTransactionResult(result);
                    } catch (Exception e) {
                        callback.onFailure(GamebaseError.newErrorWithAppendMessage(DOMAIN, 4201,
                                "Can't parse the JSON data to the PurchasableRetryTransactionResult instance!"));
                        return;
                    }
                    callback.onSuccess(purchasableRetryTransactionResult);
                }
            });
        } catch (Exception e) {
            callback.onFailure(new GamebaseException(DOMAIN
                    , 4201
                    , "Exception occured when calling requestRetryTransaction API"
                    , e));
        }
    }

    public interface CompletionListener {
        void onSuccess();

        void onFailure(GamebaseException exception);
    }
}
