/*
 * Implements the Google Play billing side of a purchase on top of an IabHelper. The steps run in
 * order: an inventory check, launching the purchase, server signature verification, consuming the
 * purchase, then server receipt verification. Each step's listener records progress in the shared
 * payment object (status, currency, price) and then either hands the next step to statusCallback
 * or ends the flow through callback with an InAppResult. mIabHelper is the shared store
 * connection: initializeInappHelper creates it, and a failed setup or onDestroy clears it. Methods
 * that call into the helper check it for null and report an error instead.
 * processesIncompletePurchases separately gathers purchases from the store and from the local
 * purchase log, verifies them in one server batch, consumes those the server flags, and returns
 * success and failure lists.
 */
package com.milevo.mobill.api.google;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.milevo.common.INECallback;
import com.milevo.common.INEResult;
import com.milevo.mobill.api.core.AbstractInAppPurchase;
import com.milevo.mobill.api.core.AbstractInAppRequester;
import com.milevo.mobill.api.core.InAppCallback;
import com.milevo.mobill.api.core.InAppConfigurationManager;
import com.milevo.mobill.api.core.InAppResult;
import com.milevo.mobill.api.exception.InAppExceptionType;
import com.milevo.mobill.api.exception.InAppRuntimeException;
import com.milevo.mobill.api.google.model.Purchase;
import com.milevo.mobill.api.google.model.SkuDetails;
import com.milevo.mobill.api.google.service.IabHelper;
import com.milevo.mobill.api.google.service.IabResult;
import com.milevo.mobill.api.google.service.Inventory;
import com.milevo.mobill.api.google.util.IabException;
import com.milevo.mobill.api.internal.PurchaseLogDaoHelper;
import com.milevo.mobill.api.internal.PurchaseLogDaoHelperFactory;
import com.milevo.mobill.api.model.Payload;
import com.milevo.mobill.api.model.Payment;
import com.milevo.mobill.api.model.PurchaseLog;
import com.milevo.mobill.api.model.PurchaseStatus;
import com.milevo.mobill.api.model.UserSession;
import com.milevo.mobill.util.DebugLog;
import com.milevo.mobill.util.JsonHelper;
import com.milevo.mobill.util.ObjectUtils;
import com.pridalio.android.iap.logger.IapServiceLogger;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 구글결제 구현체
 */
final class GoogleInAppPurchase extends AbstractInAppPurchase {
    private final static String TAG = "[GoogleInAppPurchase]";

    /**
     * Request code passed to IabHelper.launchPurchaseFlow. onActivityResult does not compare
     * against it; it offers every activity result to the helper.
     */
    private static final int GOOGLE_INAPP_REQUEST = 109001;
    private static final int RESPONSE_RESULT_ALREADY_OWN_CODE = 7;

    /**
     * Google reports prices in micros, one millionth of a currency unit. getPrice divides by this
     * value, so 1,990,000 micros becomes 1.99.
     */
    private static final BigDecimal DEVIDE_PRICE_MICRO_VALUE = new BigDecimal(1000000);

    /**
     * Null before initializeInappHelper has run, after a failed setup, and after onDestroy. Each
     * method that calls into it checks for null first and reports an error through callback
     * instead.
     */
    private @Nullable
    IabHelper mIabHelper;

    public GoogleInAppPurchase(AbstractInAppRequester requester) {
        super(requester);
    }

    @Override
    public void initializeInappHelper() {
        // A helper whose setup already finished is reused, and onInappHelperReady is run through
        // activity.runOnUiThread. Otherwise a new helper is created for the current activity and
        // set up from scratch.
        if (mIabHelper != null && mIabHelper.isSetupDone()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onInappHelperReady();
                }
            });
        } else {
            mIabHelper = new IabHelper(activity);
            // Helper debug logging follows the DebugLog switch. A failure to enable it is only
            // printed, and setup continues.
            if (DebugLog.isEnable()) {
                try {
                    mIabHelper.enableDebugLogging(true);
                } catch (IabException e) {
                    e.printStackTrace();
                }
            }
            try {
                // Setup is asynchronous. On success the listener continues with
                // onInappHelperReady. On failure it discards the helper, so later calls hit the
                // null checks, and sends the setup result text to callback as
                // INAPP_INITIALIZED_ERROR.
                mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                    @Override
                    public void onIabSetupFinished(IabResult result) {
                        IapServiceLogger.logInfo(payment, result, "mIabHelper setup finished");
                        if (result.isSuccess()) {
                            onInappHelperReady();
                        } else {
                            mIabHelper = null;
                            InAppResult aResult = new InAppResult(InAppExceptionType.INAPP_INITIALIZED_ERROR.getErrorCode(), result.toString());
                            IapServiceLogger.logError(payment, aResult, "mIabHelper setup failed");
                            callback.onCallback(aResult, null);
                        }
                    }
                });
            } catch (IabException e) {
                // When startSetup throws right away, the same cleanup as a failed asynchronous
                // setup happens: the helper is dropped and the exception message is reported with
                // INAPP_INITIALIZED_ERROR.
                IapServiceLogger.logError(payment, e);

                mIabHelper = null;
                InAppResult aResult = new InAppResult(InAppExceptionType.INAPP_INITIALIZED_ERROR.getErrorCode(), e.getMessage());
                callback.onCallback(aResult, null);
            }
        }
    }

    @Override
    public void queryInventory() {
        DebugLog.i("query Inventory");
        // The listener picks one of three outcomes for payment's market item. If the current user
        // owns it, the earlier purchase resumes at signature verification. If it is owned but not
        // under this user, the flow ends with the already-purchased-at-other-account error. If it
        // is not owned, a new payload is built and handed to statusCallback to launch a purchase.
        IabHelper.QueryInventoryFinishedListener mInventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                IapServiceLogger.logInfo(payment, result, "queryInventory::queryInventoryAsync.onQueryInventoryFinished");

                // An empty market item id ends the flow before the inventory result is even
                // examined, because every branch below looks items up by that id.
                if (ObjectUtils.isEmpty(payment.getMarketItemId())) {
                    InAppResult aResult = new InAppResult(InAppExceptionType.INAPP_PURCHASE_ERROR.getErrorCode(), "purchase: market item id is NULL.");
                    IapServiceLogger.logError(payment, aResult, "marketId is empty");
                    callback.onCallback(aResult, null);
                } else {
                    // A failed query or a missing inventory is reported as INAPP_PURCHASE_ERROR
                    // with the IabResult text. The return keeps the lookups below from running on
                    // a null inventory.
                    if (result.isFailure() || inventory == null) {
                        InAppResult aResult = new InAppResult(InAppExceptionType.INAPP_PURCHASE_ERROR.getErrorCode(), result.toString());
                        IapServiceLogger.logError(payment, aResult, "result is failed or inventory is null");
                        callback.onCallback(aResult, null);
                        return;
                    }

                    List<Purchase> purchases = inventory.getAllPurchases();
                    // This first lookup matches by sku alone, whoever bought it. The user-specific
                    // lookup below only runs when some purchase of this sku exists.
                    Purchase purchase = getMatchedInventoryItem(purchases, payment.getMarketItemId());

                    if (!ObjectUtils.isEmpty(purchase)) {
                        // This second pass needs both the sku and the user id stored in the
                        // purchase's developer payload to equal the current session's user id.
                        // Only such a purchase is resumed.
                        Purchase purchaseOwned = getMatchedInventoryItemByMarketItemIdAndUserID(purchases, payment.getMarketItemId(), InAppConfigurationManager.getInstance().getUserSession().getUserId());

                        if (!ObjectUtils.isEmpty(purchaseOwned)) {
                            // The stored payload carries the paymentSeq and user of the original
                            // purchase, which can differ from the current payment's paymentSeq.
                            // verifySignature receives this stored payload, not a new one.
                            Payload developerPayload = getPayloadByEncodedValue(purchaseOwned.getDeveloperPayload());

                            String currency = developerPayload.getCurrency();
                            String price = developerPayload.getPrice();
                            long priceMicros = developerPayload.getPriceMicros();
                            // Payload prices are kept only when currency, display price and
                            // nonzero micros are all present. Otherwise the store's SkuDetails for
                            // the sku replace all three. If the details are missing too, the
                            // payload values stay as they are.
                            if(!TextUtils.isEmpty(currency) && !TextUtils.isEmpty(price) && priceMicros != 0) {
                            } else {
                                SkuDetails skuDetails = inventory.getSkuDetails(purchaseOwned.getSku());
                                if(skuDetails != null) {
                                    price = skuDetails.getPrice();
                                    priceMicros = skuDetails.getPriceMicros();
                                    currency = skuDetails.getCurrency();
                                }
                            }
                            IapServiceLogger.logInfo(payment, String.format(Locale.getDefault(), "found existed purchaseOwned, sku: %s, price: %s, paymentSeq: %s, userID: %s", purchaseOwned.getSku(), price, developerPayload.getPaymentSeq(), developerPayload.getUserSession().getUserId()));
                            payment.setCurrency(currency);
                            // payment now holds the resumed purchase's currency and its price in
                            // major units. verifySignature reads these back as its first choice.
                            payment.setPrice(getPrice(priceMicros));

                            // Resumes directly at signature verification with the stored receipt
                            // JSON and signature. No purchase flow is launched, because the store
                            // already holds this purchase.
                            verifySignature(developerPayload, purchaseOwned.getOriginalJson(), purchaseOwned.getSignature());
                        } else {
                            Payload developerPayload = getPayloadByEncodedValue(purchase.getDeveloperPayload());
                            InAppResult aResult;
                            // The error message names the other user id only when the payload has
                            // one. An empty payload, session or user id falls back to the bare
                            // message.
                            if (ObjectUtils.isEmpty(developerPayload) || ObjectUtils.isEmpty(developerPayload.getUserSession()) || TextUtils.isEmpty(developerPayload.getUserSession().getUserId())) {
                                aResult = new InAppResult(InAppExceptionType.INAPP_PURCHASE_ERROR_ALREADY_PURCHASED_AT_OTHER_ACCOUNT.getErrorCode(), InAppExceptionType.INAPP_PURCHASE_ERROR_ALREADY_PURCHASED_AT_OTHER_ACCOUNT.getMessage());
                            } else {
                                aResult = new InAppResult(InAppExceptionType.INAPP_PURCHASE_ERROR_ALREADY_PURCHASED_AT_OTHER_ACCOUNT.getErrorCode(), InAppExceptionType.INAPP_PURCHASE_ERROR_ALREADY_PURCHASED_AT_OTHER_ACCOUNT.getMessage() + "\nuser ID: " + developerPayload.getUserSession().getUserId());
                            }

                            IapServiceLogger.logError(payment, aResult, "purchaseOwned is empty");
                            callback.onCallback(aResult, null);
                        }
                    } else {
                        Payload payload;
                        // With SkuDetails available, the payload records price, micros and
                        // currency at launch time, so later steps can price the purchase from its
                        // developer payload without another query. Otherwise it carries only
                        // paymentSeq and the session.
                        if (inventory != null && inventory.hasDetails(payment.getMarketItemId())) {
                            SkuDetails skuDetails = inventory.getSkuDetails(payment.getMarketItemId());
                            payload = new Payload(payment.getPaymentSeq(), skuDetails.getPrice(), skuDetails.getPriceMicros(), skuDetails.getCurrency(), InAppConfigurationManager.getInstance().getUserSession());
                        } else {
                            payload = new Payload(payment.getPaymentSeq(), InAppConfigurationManager.getInstance().getUserSession());
                        }
                        // The new payload goes to statusCallback; this listener does not call
                        // launchPurchaseFlow itself.
                        statusCallback.needsLaunchPurchaseFlow(payload);
                    }
                }
            }
        };

        try {
            if(mIabHelper == null) {
                InAppResult aResult = new InAppResult(InAppExceptionType.INAPP_INITIALIZED_ERROR.getErrorCode(), InAppExceptionType.INAPP_INITIALIZED_ERROR.getMessage());
                IapServiceLogger.logError(payment, aResult, "mIabHelper is null");
                callback.onCallback(aResult, null);
            } else {
                // Asks for item details (true) for this single sku, so SkuDetails lookups in the
                // listener only work for payment's market item. The listener runs when the helper
                // finishes.
                mIabHelper.queryInventoryAsync(true, Collections.singletonList(payment.getMarketItemId()), mInventoryFinishedListener);
            }
        } catch (Exception e) {
            // Any exception thrown while starting the query is reported as
            // INAPP_IN_PROGRESS_ERROR, whatever its actual cause, and the listener is never
            // called.
            InAppResult aResult = new InAppResult(InAppExceptionType.INAPP_IN_PROGRESS_ERROR.getErrorCode(), InAppExceptionType.INAPP_IN_PROGRESS_ERROR.getMessage());
            IapServiceLogger.logError(payment, aResult, "queryInventory failed");
            callback.onCallback(aResult, null);
        }
    }

    /**
     * Returns the first purchase whose sku equals marketItemId. Returns null when the list is
     * empty per ObjectUtils.isEmpty or nothing matches.
     */
    private Purchase getMatchedInventoryItem(List<Purchase> purchases, String marketItemId) {
        if (!ObjectUtils.isEmpty(purchases)) {
            DebugLog.d("Inventory has purchases! list count = %d, purchases = %s", purchases.size(), purchases);
            for (Purchase purchase : purchases) {
                if (purchase.getSku().equals(marketItemId)) {
                    return purchase;
                }
            }
        }

        return null;
    }

    /**
     * Works like getMatchedInventoryItem, but also decodes each purchase's developer payload and
     * requires its session user id to equal userId. Purchases with an empty payload, session or
     * user id are skipped rather than matched. Returns the first hit, or null.
     */
    private Purchase getMatchedInventoryItemByMarketItemIdAndUserID(List<Purchase> purchases, String marketItemId, String userId) {
        if (!ObjectUtils.isEmpty(purchases)) {
            DebugLog.d("Inventory has purchases! list count = %d, purchases = %s, userId: %s", purchases.size(), purchases, userId);
            for (Purchase purchase : purchases) {
                Payload developerPayload = getPayloadByEncodedValue(purchase.getDeveloperPayload());

                if (!ObjectUtils.isEmpty(developerPayload)) {
                    if (!ObjectUtils.isEmpty(developerPayload.getUserSession()) && !ObjectUtils.isEmpty(developerPayload.getUserSession().getUserId())) {
                        if (purchase.getSku().equals(marketItemId) && developerPayload.getUserSession().getUserId().equals(userId)) {
                            DebugLog.d("found purchases! developerPayload.getUserSession().getUserId(): %s", developerPayload.getUserSession().getUserId());
                            return purchase;
                        }
                    }
                }
            }
        }

        return null;
    }

    @Override
    public void launchPurchaseFlow(Payload payload) {
        IapServiceLogger.logInfo(payment, String.format(Locale.getDefault(), "Google IAB LaunchPurchaseFlow, Developer Payload: %s", payload));

        try {
            if(mIabHelper == null) {
                InAppResult aResult = new InAppResult(InAppExceptionType.INAPP_INITIALIZED_ERROR.getErrorCode(), InAppExceptionType.INAPP_INITIALIZED_ERROR.getMessage());
                IapServiceLogger.logError(payment, aResult, "mIabHelper is null");
                callback.onCallback(aResult, null);
            } else {
                // The payload is encoded into the store's developer payload string. That lets the
                // purchase listener and later inventory queries recover paymentSeq, user and price
                // from the purchase itself. The result is delivered to
                // mIabPurchaseFinishedListener.
                mIabHelper.launchPurchaseFlow(activity, payment.getMarketItemId(),
                        GOOGLE_INAPP_REQUEST, mIabPurchaseFinishedListener,
                        getEncodedPayloadString(payload));
            }
        } catch (Exception e) {
            // Exceptions while starting the flow are reported as INAPP_IN_PROGRESS_ERROR
            // regardless of their type.
            InAppResult aResult = new InAppResult(InAppExceptionType.INAPP_IN_PROGRESS_ERROR.getErrorCode(), InAppExceptionType.INAPP_IN_PROGRESS_ERROR.getMessage());
            IapServiceLogger.logError(payment, aResult, "IabHelper launchPurchaseFlow failed");
            callback.onCallback(aResult, null);
        }
    }

    @Override
    public void consumePurchase(final Payload payload, Object... args) {
        Purchase purchase = null;
        try {
            // args[0] must be the purchase's original receipt JSON and args[1] its signature, both
            // Strings. They rebuild an "inapp" Purchase for the helper. A parse failure is only
            // logged.
            purchase = new Purchase("inapp", (String) args[0], (String) args[1]);
        } catch (JSONException e) {
            IapServiceLogger.logError(payment, e);
        }
        final Purchase mPurchase = purchase;

        IapServiceLogger.logInfo(payment, payload, "mIabHelper consumeAsync start");
        // The consume call is made from a Runnable on the UI thread. Its outcome arrives in
        // mConsumeFinishedListener, not through this method. The payload argument is only logged
        // here.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if(mIabHelper == null) {
                        InAppResult aResult = new InAppResult(InAppExceptionType.INAPP_INITIALIZED_ERROR.getErrorCode(), InAppExceptionType.INAPP_INITIALIZED_ERROR.getMessage());
                        IapServiceLogger.logError(payment, aResult, "mIabHelper is null");
                        callback.onCallback(aResult, null);
                    } else {
                        mIabHelper.consumeAsync(mPurchase, mConsumeFinishedListener);
                    }
                } catch (Exception e) {
                    InAppResult aResult = new InAppResult(InAppExceptionType.INAPP_IN_PROGRESS_ERROR.getErrorCode(), InAppExceptionType.INAPP_IN_PROGRESS_ERROR.getMessage());
                    IapServiceLogger.logError(payment, aResult, "consume failed");
                    callback.onCallback(aResult, null);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        DebugLog.i("onActivityResult(" + requestCode + ", " + resultCode + ", " + data + ")");
        if (mIabHelper == null) {
            DebugLog.d("mIabHelper is null");
            return;
        }

        // Every activity result is offered to the helper whatever its request code. Whether the
        // helper handled it is only logged, and nothing else is done with results it ignores.
        if (!mIabHelper.handleActivityResult(requestCode, resultCode, data)) {
            DebugLog.i("onActivityResult, handleActivityResult is false.");
        } else {
            DebugLog.i("onActivityResult handled by IABUtil.");
        }
    }

    @Override
    public void onDestroy() {
        DebugLog.i("onDestroy.");
        // After dispose the field is cleared, so any later call sees a null helper and reports an
        // error instead of reaching the disposed one.
        if (mIabHelper != null) {
            mIabHelper.dispose();
            mIabHelper = null;
        }
    }

    @Override
    public void onRestart() {

    }

    @Override
    public void onResume() {
        DebugLog.d("onResume()");
    }

    @Override
    public void verifySignature(final Payload payload, Object... args) {
        // args[0] is the receipt JSON and args[1] its signature, in the same order queryInventory
        // uses when it calls this method directly.
        final String receipt = (String) args[0];
        final String signature = (String) args[1];
        String currency = payment.getCurrency();
        float price = payment.getPrice();
        // Currency and price come from payment first. If either is unset (empty currency or price
        // <= 0), the developerPayload string inside the receipt is decoded, and its values replace
        // them when its currency is non-empty. Example: payment price 0 and payload micros
        // 4,990,000 give price 4.99.
        if (TextUtils.isEmpty(currency) || price <= 0) {

            final String developerPayloadStr = getDeveloperPayload(receipt);
            if (developerPayloadStr != null) {
                Payload developerPayload = getPayloadByEncodedValue(developerPayloadStr);
                if (!TextUtils.isEmpty(developerPayload.getCurrency()) && developerPayload.getPriceMicros() >= 0) {
                    currency = developerPayload.getCurrency();
                    price = getPrice(developerPayload.getPriceMicros());
                }
            }
        }

        JSONObject params = new JSONObject();
        try {
            // Sent as a PURCHASE verification keyed by the payload's paymentSeq and user. These
            // can belong to an earlier purchase resumed by queryInventory rather than to payment.
            params.put("verifyType", AbstractInAppRequester.VerifyType.PURCHASE);
            params.put("paymentSeq", payload.getPaymentSeq());
            params.put("userKey", payload.getUserSession().getUserId());
            params.put("userChannel", payload.getUserSession().getUserChannel());
            params.put("receipt", receipt);
            params.put("signature", signature);

            params.put("currency", currency);
            params.put("price", price);
        } catch (JSONException e) {
            // A JSONException while building the request is logged and rethrown unchecked, so
            // callback is not invoked for it.
            IapServiceLogger.logError(payment, e);
            throw new InAppRuntimeException(e.getMessage());
        }

        requester.requestVerification(params, new InAppCallback<JsonElement>() {

            @Override
            public void onCallback(INEResult result, JsonElement data) {
                IapServiceLogger.logInfo(payment, result, "requestVerification finished.");

                // A failed verification passes the server's result and data straight to callback
                // and ends the flow.
                if(!result.isSuccess()) {
                    IapServiceLogger.logError(payment, "payload: " + payload);
                    callback.onCallback(result, data);
                } else {
                    // payment's status only advances when the verified purchase is the current
                    // payment. A resumed older purchase still moves on to consumption but leaves
                    // payment's status unchanged.
                    if(payment.getPaymentSeq().equals(payload.getPaymentSeq())) {
                        payment.setStatus(Payment.PaymentStatus.VERIFIED_SIGNATURE);
                    }
                    // The receipt and signature travel with the payload to the consume step.
                    statusCallback.needsConsumePurchase(payload, receipt, signature);
                }
            }
        });
    }

    @Override
    public void verifyReceipt(final Payload payload, Object... args) {
        JSONObject params = new JSONObject();
        try {
            // The receipt check after consumption is a CONSUME verification. It sends only
            // paymentSeq, user and receipt; there is no signature, currency or price.
            params.put("verifyType", AbstractInAppRequester.VerifyType.CONSUME);
            params.put("paymentSeq", payload.getPaymentSeq());
            params.put("userKey", payload.getUserSession().getUserId());
            params.put("userChannel", payload.getUserSession().getUserChannel());
            params.put("receipt", (String) args[0]);
        } catch (JSONException e) {
            IapServiceLogger.logError(payment, e);
            throw new InAppRuntimeException(e.getMessage());
        }

        requester.requestVerification(params, new InAppCallback<JsonElement>() {
            @Override
            public void onCallback(INEResult result, JsonElement data) {
                IapServiceLogger.logInfo(payment, result, "verification receipt finished. payload: " + payload);
                if(!result.isSuccess()) {
                    callback.onCallback(result, data);
                } else {
                    JSONObject receipt = null;
                    try {
                        // The Gson response text is reparsed into an org.json object for callback.
                        // If that fails, the error is logged and callback still receives the
                        // success result, with null data.
                        receipt = new JSONObject(data.toString());
                    } catch (JSONException e) {
                        DebugLog.e(e);
                        IapServiceLogger.logError(payment, e);
                    }
                    // As in verifySignature, payment's status is touched only when the payload
                    // belongs to the current payment.
                    if (payment.getPaymentSeq().equals(payload.getPaymentSeq())) {
                        payment.setStatus(Payment.PaymentStatus.VERIFIED_RECEIPT);
                    }
                    // After a verified receipt, deletion of the log entry for this paymentSeq is
                    // requested through statusCallback before callback reports success.
                    statusCallback.needsDeletePurchaseLog(payload.getPaymentSeq());

                    callback.onCallback(result, receipt);
                }
            }
        });
    }

    /**
     * 구글 상품 정보 조회
     */
    @Override
    public void queryItemDetails(final Activity activity, final JSONArray items, final INECallback callback) {
        ArrayList<String> list = new ArrayList<>();

        for (int i = 0; i < items.length(); i++) {
            // optString yields an empty string when marketItemId is missing, and that empty id is
            // still added to the query list.
            String marketItemId = items.optJSONObject(i).optString("marketItemId");
            list.add(marketItemId);
        }
        // Here activity and callback are this method's parameters. They shadow the members of the
        // same name used elsewhere in the class, so results go to the caller's callback.
        IabHelper.QueryInventoryFinishedListener mInventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                IapServiceLogger.logInfo(payment, result, "queryItemDetails::onQueryInventoryFinished");

                // A failed query is reported with INAPP_PURCHASE_ERROR and the IabResult message.
                // The inventory is not read in that case.
                if (!result.isSuccess()) {
                    InAppResult aResult = new InAppResult(InAppExceptionType.INAPP_PURCHASE_ERROR.getErrorCode(), result.getMessage());
                    IapServiceLogger.logError(payment, aResult, "queryInventory result failed");
                    callback.onCallback(aResult, null);
                } else {
                    JSONArray itemDetails = new JSONArray();
                    // Output follows the input order. Items without SkuDetails from the store are
                    // left out, so the result can be shorter than items, or empty, while still
                    // reporting success. Each entry holds the major-unit price and the store's
                    // formatted localizedPrice. For example, 1,200,000,000 micros becomes price
                    // 1200.0.
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.optJSONObject(i);
                        Long itemSeq = item.optLong("itemSeq");
                        String itemName = item.optString("itemName");
                        String marketItemId = item.optString("marketItemId");
                        SkuDetails skuDetails = inventory.getSkuDetails(marketItemId);
                        if (skuDetails != null) {
                            long priceMicros = skuDetails.getPriceMicros();
                            String currency = skuDetails.getCurrency();
                            String localizedPrice = skuDetails.getPrice();
                            JSONObject each = new JSONObject();
                            try {
                                each.put("itemSeq", itemSeq);
                                each.put("itemName", itemName);
                                each.put("marketItemId", marketItemId);
                                each.put("price", getPrice(priceMicros));
                                each.put("currency", currency);
                                each.put("localizedPrice", localizedPrice);
                            } catch (JSONException e) {
                                // A failure to put a field is logged and rethrown unchecked from
                                // inside the listener, so callback is not called for this query.
                                IapServiceLogger.logError(payment, e);
                                throw new InAppRuntimeException(e.getMessage());
                            }
                            itemDetails.put(each);
                        }
                    }

                    callback.onCallback(new InAppResult(true, SUCCESS_CODE, "success"), itemDetails);
                }
            }
        };

        try {
            if(mIabHelper == null) {
                InAppResult aResult = new InAppResult(InAppExceptionType.INAPP_INITIALIZED_ERROR.getErrorCode(), InAppExceptionType.INAPP_INITIALIZED_ERROR.getMessage());
                IapServiceLogger.logError(payment, aResult, "mIabHelper is null");
                callback.onCallback(aResult, null);
            } else {
                mIabHelper.queryInventoryAsync(true, list, mInventoryFinishedListener);
            }
        } catch (Exception e) {
            InAppResult aResult = new InAppResult(InAppExceptionType.INAPP_IN_PROGRESS_ERROR.getErrorCode(), InAppExceptionType.INAPP_IN_PROGRESS_ERROR.getMessage());
            IapServiceLogger.logError(payment, aResult, "IabHelper queryInventory failed");
            callback.onCallback(aResult, null);
        }
    }

    /**
     * 미완료 아이템 처리
     */
    @Override
    public void processesIncompletePurchases(final Activity activity, final INECallback callback, JsonElement queryItemsResult) {
        List<String> marketItemIdList = new ArrayList<>();
        try {
            // The input should hold an itemList array of objects carrying marketItemId. Malformed
            // input leaves marketItemIdList partly filled or empty, and the query still runs with
            // it.
            JSONArray items = new JSONObject(queryItemsResult.toString()).getJSONArray("itemList");

            for (int i = 0; i < items.length(); i++) {
                marketItemIdList.add(items.optJSONObject(i).optString("marketItemId"));
            }
        } catch (JSONException e) {
            IapServiceLogger.logError(payment, e);
            // keep going so purchases held by the store are still checked
        }

        final IabHelper.QueryInventoryFinishedListener mInventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, final Inventory inventory) {
                IapServiceLogger.logInfo(payment, result, "processesIncompletePurchases::queryInventoryAsync.onQueryInventoryFinished");
                if (result.isSuccess() && inventory != null) {
                    try {
                        // Candidates come from two sources. The first is unconsumed store
                        // purchases of the current user plus PURCHASED log entries. The second is
                        // CONSUMED log entries still awaiting receipt verification. Both go to the
                        // server in one batch.
                        final JSONArray unConsumeList = getUnConsumePurchases(inventory);
                        JSONArray consumeList = getConsumePurchasesNeededVerifyReceipt(inventory);
                        final JSONArray targets = JsonHelper.concat(unConsumeList, consumeList);
                        // With nothing to verify, the caller still receives success with empty
                        // successList and failList, in the same shape as the other success exits.
                        if (targets.length() == 0) {
                            JSONObject toReturnResult = new JSONObject();
                            setResultForProcessesIncompletePurchases(toReturnResult, new ArrayList<JSONObject>(), new ArrayList<JSONObject>());
                            IapServiceLogger.logDebug(payment, "targets.length() is 0");
                            callback.onCallback(new InAppResult(true, 0, "success"), toReturnResult);
                        } else {
                            // One server request verifies every target. The reply must be a JSON
                            // array with one entry per verified purchase.
                            requester.requestMultipleVerification(targets, new InAppCallback<JsonElement>() {
                                @Override
                                public void onCallback(INEResult result, JsonElement data) {
                                    IapServiceLogger.logInfo(payment, result, "requestMultipleVerification finished");

                                    if (!result.isSuccess()) {
                                        callback.onCallback(result, data);
                                    } else {
                                        try {
                                            JSONArray responseList = new JSONArray(data.toString());

                                            // Each server response is sorted into success or fail
                                            // by its code. Successful purchases the server flags
                                            // for consumption are rebuilt into needsConsumeList
                                            // from the matching unconsumed request.
                                            JSONObject classifiedObject = classifyList(responseList, unConsumeList, inventory);
                                            final List<JSONObject> successList = (List<JSONObject>) classifiedObject.get("successList");
                                            final List<JSONObject> failList = (List<JSONObject>) classifiedObject.get("failList");
                                            final List<Purchase> needsConsumeList = (List<Purchase>) classifiedObject.get("needsConsumeList");

                                            final JSONObject toReturnResult = new JSONObject();
                                            // Delete unnecessary PurchaseLog table item
                                            deletePurchaseLog(successList);

                                            // When nothing needs consuming, the classified lists
                                            // are final and are returned as they stand.
                                            if (needsConsumeList.isEmpty()) {
                                                setResultForProcessesIncompletePurchases(toReturnResult, successList, failList);
                                                IapServiceLogger.logDebug(payment, "needsConsumeList.isEmpty(): " + needsConsumeList.isEmpty() + ", toReturnResult: " + toReturnResult);
                                                callback.onCallback(new InAppResult(true, 0, "success"), toReturnResult);
                                            } else {
                                                // The multi-purchase consume is started from the UI
                                                // thread. From here the caller's callback is invoked
                                                // only by the multi-consume listener or by the error
                                                // paths below.
                                                activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        IabHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener = new IabHelper.OnConsumeMultiFinishedListener() {
                                                            @Override
                                                            public void onConsumeMultiFinished(
                                                                    List<Purchase> purchases,
                                                                    List<IabResult> results) {
                                                                IapServiceLogger.logInfo(payment, "processesIncompletePurchases::consumeAsync::results: " + results);

                                                                // purchases and results are read at the same index,
                                                                // so the i-th result belongs to the i-th purchase. A
                                                                // failed consume moves that purchase's entry, found
                                                                // by the paymentSeq in its decoded payload, from
                                                                // successList to failList. A not-owned failure
                                                                // leaves it in successList.
                                                                for (int i = 0; i < purchases.size(); i++) {
                                                                    Payload payload = getPayloadByEncodedValue(purchases.get(i).getDeveloperPayload());
                                                                    IabResult result = results.get(i);
                                                                    try {
                                                                        if (result.isFailure()) {
                                                                            JSONObject each = pickOutByPaymentSeq(successList, payload.getPaymentSeq());

                                                                            if (each != null && !result.isNotOwnedItem()) {
                                                                                successList.remove(each);
                                                                                failList.add(each);
                                                                            }
                                                                        }
                                                                    } catch (JSONException e) {
                                                                        IapServiceLogger.logError(payment, e);
                                                                        // A JSONException here is logged and rethrown
                                                                        // unchecked from the listener, and callback is not
                                                                        // called.
                                                                        throw new InAppRuntimeException(e.getMessage());
                                                                    }
                                                                }
                                                                setResultForProcessesIncompletePurchases(toReturnResult, successList, failList);
                                                                IapServiceLogger.logInfo(payment, "processesIncompletePurchases::consumeAsync done. toReturnResult: " + toReturnResult);
                                                                callback.onCallback(new InAppResult(true, 0, "success"), toReturnResult);
                                                            }
                                                        };

                                                        try {
                                                            if(mIabHelper == null) {
                                                                InAppResult aResult = new InAppResult(InAppExceptionType.INAPP_INITIALIZED_ERROR.getErrorCode(), InAppExceptionType.INAPP_INITIALIZED_ERROR.getMessage());
                                                                IapServiceLogger.logError(payment, aResult, "mIabHelper is null");
                                                                callback.onCallback(aResult, null);
                                                            } else {
                                                                mIabHelper.consumeAsync(needsConsumeList, mConsumeMultiFinishedListener);
                                                            }
                                                        } catch (Exception e) {
                                                            InAppResult aResult = new InAppResult(InAppExceptionType.INAPP_IN_PROGRESS_ERROR.getErrorCode(), InAppExceptionType.INAPP_IN_PROGRESS_ERROR.getMessage());
                                                            IapServiceLogger.logError(payment, aResult, "consume failed");
                                                            callback.onCallback(aResult, null);
                                                        }
                                                    }
                                                });
                                            }
                                        } catch (JSONException e) {
                                            IapServiceLogger.logError(payment, e);
                                            throw new InAppRuntimeException(e.getMessage());
                                        }
                                    }
                                }
                            });
                        }
                    } catch (JSONException e) {
                        IapServiceLogger.logError(payment, e);
                        throw new InAppRuntimeException(e.getMessage());
                    }
                } else {
                    // A failed query or missing inventory is reported here as
                    // INAPP_INITIALIZED_ERROR, whereas queryInventory uses INAPP_PURCHASE_ERROR
                    // for the same case.
                    InAppResult aResult = new InAppResult(InAppExceptionType.INAPP_INITIALIZED_ERROR.getErrorCode(), InAppExceptionType.INAPP_INITIALIZED_ERROR.getMessage());
                    IapServiceLogger.logError(payment, aResult, "result is failed or inventory is null");
                    callback.onCallback(aResult, null);
                }
            }
        };

        try {
            if(mIabHelper == null) {
                InAppResult aResult = new InAppResult(InAppExceptionType.INAPP_INITIALIZED_ERROR.getErrorCode(), InAppExceptionType.INAPP_INITIALIZED_ERROR.getMessage());
                IapServiceLogger.logError(payment, aResult, "mIabHelper is null");
                callback.onCallback(aResult, null);
            } else {
                // Details are requested for all listed skus, so getUnConsumePurchases,
                // getPurchaseLog and classifyList can price items from this inventory.
                mIabHelper.queryInventoryAsync(true, marketItemIdList, mInventoryFinishedListener);
            }
        } catch (Exception e) {
            InAppResult aResult = new InAppResult(InAppExceptionType.INAPP_IN_PROGRESS_ERROR.getErrorCode(), InAppExceptionType.INAPP_IN_PROGRESS_ERROR.getMessage());
            IapServiceLogger.logError(payment, aResult, "queryInventory failed");
            callback.onCallback(aResult, null);
        }
    }

    /**
     * Builds PURCHASE verification requests for store-owned purchases whose payload session
     * matches the current user's channel and user id. Purchases of other users, or without a
     * payload session, are skipped. Each request uses the payload price unless its currency is
     * empty or its micros are 0; in that case SkuDetails are used when present.
     */
    private JSONArray getUnConsumePurchases(Inventory inventory) throws JSONException {
        JSONArray verifyInfoList = new JSONArray();
        UserSession userSession = InAppConfigurationManager.getInstance().getUserSession();

        List<Purchase> unConsumeList = inventory.getAllPurchases();
        HashSet<String> mPaymentSeqSet = new HashSet<>();
        for (Purchase purchase : unConsumeList) {
            JSONObject verifyInfo = new JSONObject();

            String currency;
            long priceMicros;

            Payload payload = getPayloadByEncodedValue(purchase.getDeveloperPayload());
            if (payload.getUserSession() != null) {
                if (userSession.getUserChannel() == payload.getUserSession().getUserChannel() &&
                        userSession.getUserId().equals(payload.getUserSession().getUserId())) {
                    currency = payload.getCurrency();
                    priceMicros = payload.getPriceMicros();

                    if(!TextUtils.isEmpty(currency) && priceMicros != 0) {
                    } else {
                        SkuDetails itemDetail = inventory.getSkuDetails(purchase.getSku());
                        if(itemDetail != null) {
                            priceMicros = itemDetail.getPriceMicros();
                            currency = itemDetail.getCurrency();
                        }
                    }

                    String paymentSeq = payload.getPaymentSeq();
                    // Non-empty paymentSeqs are remembered so that the local PURCHASED log adds no
                    // second request for a purchase already taken from the store.
                    if(!TextUtils.isEmpty(paymentSeq)) {
                        mPaymentSeqSet.add(paymentSeq);
                    }

                    verifyInfo.put("verifyType", AbstractInAppRequester.VerifyType.PURCHASE);
                    verifyInfo.put("paymentSeq", paymentSeq);
                    verifyInfo.put("userChannel", userSession.getUserChannel());
                    verifyInfo.put("userKey", userSession.getUserId());
                    verifyInfo.put("receipt", purchase.getOriginalJson());
                    verifyInfo.put("signature", purchase.getSignature());
                    verifyInfo.put("currency", currency);
                    verifyInfo.put("price", getPrice(priceMicros));

                    verifyInfoList.put(verifyInfo);
                }
            }
        }

        JSONArray verifyInfoDbList = getPurchaseLog(inventory, PurchaseStatus.PURCHASED);
        for(int i = 0; i < verifyInfoDbList.length(); ++i) {
            JSONObject purchaseJson = (JSONObject)verifyInfoDbList.get(i);
            String paymentSeq = purchaseJson.optString("paymentSeq");
            // Log entries are appended only when their paymentSeq is non-empty and was not seen
            // above. Example: a store purchase "A" plus log entries "A" and "B" yield requests for
            // store A and log B.
            if(!TextUtils.isEmpty(paymentSeq) && !mPaymentSeqSet.contains(paymentSeq)) {
                verifyInfoList.put(verifyInfoDbList.get(i));
            }
        }
        return verifyInfoList;
    }

    private JSONArray getConsumePurchasesNeededVerifyReceipt(Inventory inventory) throws JSONException {
        // Log entries marked CONSUMED were already consumed in the store, so they only need the
        // CONSUME receipt verification.
        return getPurchaseLog(inventory, PurchaseStatus.CONSUMED);
    }

    /**
     * Reads local log entries with the given status for the current session and turns each into a
     * verification request. The type is PURCHASE for PURCHASED and CONSUME for any other status.
     * Receipt and signature come from the log. Currency and price come from the inventory when it
     * has details for the sku; otherwise both keys are left out.
     */
    private JSONArray getPurchaseLog(Inventory inventory, PurchaseStatus status) throws JSONException {
        JSONArray verifyInfoList = new JSONArray();
        PurchaseLogDaoHelper daoHelper = PurchaseLogDaoHelperFactory.createInstance();
        UserSession userSession = InAppConfigurationManager.getInstance().getUserSession();

        List<PurchaseLog> purchaseLogList = daoHelper.getListBy(status, userSession);
        for (PurchaseLog purchase : purchaseLogList) {
            JSONObject verifyInfo = new JSONObject();

            SkuDetails itemDetails = inventory.getSkuDetails(purchase.getMarketItemId());

            verifyInfo.put("verifyType", status == PurchaseStatus.PURCHASED ? AbstractInAppRequester.VerifyType.PURCHASE : AbstractInAppRequester.VerifyType.CONSUME);
            verifyInfo.put("paymentSeq", purchase.getPaymentSeq());
            verifyInfo.put("userChannel", userSession.getUserChannel());
            verifyInfo.put("userKey", userSession.getUserId());
            verifyInfo.put("receipt", purchase.getReceipt());
            verifyInfo.put("signature", purchase.getSignature());
            if (itemDetails != null) {
                verifyInfo.put("currency", itemDetails.getCurrency());
                verifyInfo.put("price", getPrice(itemDetails.getPriceMicros()));
            }

            verifyInfoList.put(verifyInfo);
        }

        return verifyInfoList;
    }

    /**
     * Walks the server responses in order. Code 0 means success and any other code means failure.
     * A missing code reads as 0 through optInt and so counts as success.
     */
    private JSONObject classifyList(JSONArray responseList, JSONArray unConsumeList, Inventory inventory) throws JSONException {
        List<Purchase> needsConsumeList = new ArrayList<>();
        List<JSONObject> successList = new ArrayList<>();
        List<JSONObject> failList = new ArrayList<>();

        for (int i = 0; i < responseList.length(); i++) {
            JSONObject each = (JSONObject) responseList.get(i);
            int code = each.optInt("code");
            boolean isNeedConsume = each.optBoolean("consumeNecessity");
            // getString throws when paymentSeq is missing, which aborts the whole classification
            // through the caller's catch.
            String paymentSeq = each.getString("paymentSeq");
            SkuDetails skuDetails = inventory.getSkuDetails(each.optString("marketItemId"));

            JSONObject returnItem = new JSONObject();
            returnItem.put("paymentSeq", paymentSeq);
            returnItem.put("purchaseToken", each.opt("purchaseToken"));
            returnItem.put("itemSeq", each.opt("itemSeq"));
            returnItem.put("marketItemId", each.opt("marketItemId"));
            // Currency and price come from the inventory's SkuDetails for the response's
            // marketItemId. Without details both are put as null, which leaves those keys absent
            // in the returned object.
            returnItem.put("currency", skuDetails == null ?  null : skuDetails.getCurrency());
            returnItem.put("price", skuDetails == null ? null : getPrice(skuDetails.getPriceMicros()));

            if (code == 0) {
                if (isNeedConsume) {
                    // The consumable Purchase is rebuilt from the receipt and signature of the
                    // unconsumed request with the same paymentSeq.
                    JSONObject purchaseInfo = pickOutByPaymentSeq(unConsumeList, paymentSeq);
                    Purchase purchase = new Purchase("inapp", purchaseInfo.getString("receipt"), purchaseInfo.getString("signature"));
                    needsConsumeList.add(purchase);
                }
                successList.add(returnItem);
            } else {
                failList.add(returnItem);
            }
        }

        JSONObject result = new JSONObject();
        // The three Java lists are packed into one JSONObject under fixed keys, and the caller
        // takes them out again by key with casts.
        result.put("successList", successList);
        result.put("failList", failList);
        result.put("needsConsumeList", needsConsumeList);

        return result;
    }

    /**
     * Divides by a power of ten, so the BigDecimal quotient is always exact and divide without a
     * rounding mode does not throw. floatValue then gives the major-unit price, e.g. 990,000
     * micros gives 0.99.
     */
    private Float getPrice(long priceMicros) {
        BigDecimal price = new BigDecimal(priceMicros).divide(DEVIDE_PRICE_MICRO_VALUE);
        return price.floatValue();
    }

    private IabHelper.OnIabPurchaseFinishedListener mIabPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            IapServiceLogger.logInfo(payment, result, String.format(Locale.getDefault(), "Purchase finished::purchase: %s", purchase));
            // The helper is checked first because the price fallback below queries it
            // synchronously. A null helper ends the flow with INAPP_INITIALIZED_ERROR and the
            // purchase result text.
            if(mIabHelper == null) {

                InAppResult aResult = new InAppResult(InAppExceptionType.INAPP_INITIALIZED_ERROR.getErrorCode(),
                        result.toString());
                IapServiceLogger.logError(payment, aResult, "mIabHelper is null");
                callback.onCallback(aResult, null);
            } else if (!result.isFailure() && purchase != null) {
                Payload developerPayload = getPayloadByEncodedValue(purchase.getDeveloperPayload());

                IapServiceLogger.logInfo(payment, "Purchase is " + purchase.getSku() + ". Starting Google Iab Consumption. Payload is " + developerPayload);

                String currency = developerPayload.getCurrency();
                long priceMicros = developerPayload.getPriceMicros();

                // Price fallback: when the payload has no currency or zero micros, the sku is
                // queried synchronously with details. An IabException ends the flow with
                // INAPP_PURCHASE_ERROR. Missing details leave the payload values in place.
                if(TextUtils.isEmpty(currency) || priceMicros == 0) {

                    Inventory inventory;
                    try {
                        inventory = mIabHelper.queryInventory(true, Collections.singletonList(purchase.getSku()));
                    } catch (IabException e) {
                        InAppResult aResult = new InAppResult(InAppExceptionType.INAPP_PURCHASE_ERROR.getErrorCode(), e.getMessage());
                        IapServiceLogger.logError(payment, e);
                        callback.onCallback(aResult, null);
                        return;
                    }

                    if (inventory != null) {
                        SkuDetails skuDetail = inventory.getSkuDetails(purchase.getSku());
                        if (skuDetail == null) {
                        } else {
                            priceMicros = skuDetail.getPriceMicros();
                            currency = skuDetail.getCurrency();
                        }
                    }
                }

                // The purchase is recorded on payment before verification, so verifySignature
                // finds currency and price there and skips its own fallback.
                payment.setStatus(Payment.PaymentStatus.PURCHASED);
                payment.setCurrency(currency);
                payment.setPrice(getPrice(priceMicros));

                // The decoded payload, receipt JSON and signature go to statusCallback for
                // signature verification.
                statusCallback.needsVerificationSignature(developerPayload, purchase.getOriginalJson(), purchase.getSignature());
            } else {
                int errorCode;
                // Responses -1005 and 1 share the user-cancel code through fall-through. Every
                // other response, including results where purchase is null, maps to a generic
                // purchase error.
                switch(result.getResponse()) {
                    case -1005:
                        //CANCEL
                    case 1:
                        errorCode = InAppExceptionType.USER_CANCEL.getErrorCode();
                        break;
                    default:
                        errorCode = InAppExceptionType.INAPP_PURCHASE_ERROR.getErrorCode();
                }
                InAppResult aResult = new InAppResult(errorCode, result.toString());
                IapServiceLogger.logError(payment, aResult, "purchase failed");
                callback.onCallback(aResult, null);
            }
        }
    };

    private IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            IapServiceLogger.logInfo(payment, result, "Consumption finished. Purchase: " + purchase);

            // A null helper when consumption finishes is reported as INAPP_CONSUME_ERROR with the
            // result text, instead of going on to receipt verification.
            if(mIabHelper == null) {
                DebugLog.d("mIabHelper is null");
                InAppResult aResult = new InAppResult(InAppExceptionType.INAPP_CONSUME_ERROR.getErrorCode(),
                        "mIabHelper is null::" + result.toString());
                IapServiceLogger.logError(payment, aResult, "mIabHelper is null");
                callback.onCallback(aResult, null);
            } else if (!result.isConsumeSuccess()) {
                IapServiceLogger.logError(payment, result, "Consume flow has been failed");

                InAppResult aResult = new InAppResult(InAppExceptionType.INAPP_CONSUME_ERROR.getErrorCode(),
                        result.toString());
                callback.onCallback(aResult, null);
            } else {
                // A not-owned result that still passes isConsumeSuccess is only logged, and the
                // flow continues as for a consumed purchase.
                if (result.isNotOwnedItem()) {
                    IapServiceLogger.logDebug(payment, result, "Item not owned");
                }
                payment.setStatus(Payment.PaymentStatus.CONSUMED);
                // The payload for receipt verification is decoded from the consumed purchase
                // itself, not taken from consumePurchase's argument.
                Payload payload = getPayloadByEncodedValue(purchase.getDeveloperPayload());
                statusCallback.needsVerificationReceipt(payload, purchase.getOriginalJson());
            }
        }
    };

    /**
     * Linear scan that returns the first object whose paymentSeq equals the argument. A missing
     * key reads as an empty string. Null is returned when nothing matches, including when
     * paymentSeq is null.
     */
    private JSONObject pickOutByPaymentSeq(List<JSONObject> list, String paymentSeq) throws JSONException {
        for (int i = 0; i < list.size(); i++) {
            JSONObject object = list.get(i);
            String currentPaymentSeq = object.optString("paymentSeq");
            if (currentPaymentSeq.equals(paymentSeq)) {
                return object;
            }
        }

        return null;
    }

    /**
     * Returns the receipt's developerPayload string, or null when the receipt is not valid JSON or
     * lacks that key. Parse errors are printed, not reported.
     */
    private String getDeveloperPayload(String receipt) {
        String developerPayload = null;
        try {
            JSONObject jsonObject = new JSONObject(receipt);
            if (jsonObject.has("developerPayload")) {
                developerPayload = jsonObject.getString("developerPayload");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return developerPayload;
    }

}
