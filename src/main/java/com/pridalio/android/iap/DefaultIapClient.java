/*
 * Runs the purchase flows as chains of asynchronous callbacks between the store's billing service
 * and the IAP server reached through MobillClient. Item lists come from the server and are joined
 * with store prices by market item id. A purchase reserves a payment on the server, buys it in the
 * store with the payment sequence as payload, has the server verify it, consumes it in the store
 * and has the server confirm the consumption. Incomplete purchases are verified in one batch, then
 * consumed one after another. The only changing state is mConnected, which init sets, release
 * clears and ensureConnected reads.
 */
package com.pridalio.android.iap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.milevo.mobill.api.exception.InAppExceptionType;
import com.pridalio.android.iap.mobill.MobillClient;
import com.pridalio.android.iap.mobill.MobillItem;
import com.pridalio.android.iap.mobill.MobillResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.store.StoreBillingService;

/**
 * IapClient over the store's billing service and the IAP server. The store answers through its
 * listeners on the main thread, so onActivityResult has nothing to finish.
 */
public class DefaultIapClient implements IapClient {

    // Instance variables
    private final Context      mContext;
    private final MobillClient mMobillClient;
    /**
     * True only after the last connect reported RESULT_OK and until release(); while it holds,
     * ensureConnected skips reconnecting.
     */
    private boolean            mConnected;

    public DefaultIapClient(@NonNull Context context, @NonNull MobillClient mobillClient) {
        mContext      = context;
        mMobillClient = mobillClient;
    }

    @Override
    public void init(@NonNull final InitCallback callback) {
        // The client passes itself to each store call, and release() disconnects with that same
        // reference.
        StoreBillingService.connect(mContext, this, new StoreBillingService.ResultListener() {
            @Override
            public void onResult(int resultCode) {
                // Any result other than RESULT_OK leaves the client disconnected, so the next
                // ensureConnected call connects again.
                mConnected = resultCode == StoreBillingService.RESULT_OK;
                // storeError maps RESULT_OK to code 0, so this one call reports both success and
                // failure; unlisted codes become INAPP_INITIALIZED_ERROR.
                callback.onResult(storeError(resultCode, InAppExceptionType.INAPP_INITIALIZED_ERROR));
            }
        });
    }

    /**
     * Connects first when init never succeeded or release() ran since, so a stored init error is
     * reported again instead of being skipped.
     */
    private void ensureConnected(@NonNull InitCallback callback) {
        if (mConnected) {
            // A fresh code 0 result stands in for the earlier connect, with no store round trip.
            callback.onResult(new ErrorInfo(0, "Success"));
        } else {
            init(callback);
        }
    }

    @Override
    public void login(@NonNull Activity activity, @NonNull final ErrorCallback callback) {
        StoreBillingService.login(activity, new StoreBillingService.ResultListener() {
            @Override
            public void onResult(int resultCode) {
                // Login does not touch mConnected, so later calls still go through
                // ensureConnected.
                callback.onResult(storeError(resultCode, InAppExceptionType.INAPP_INITIALIZED_ERROR));
            }
        });
    }

    @Override
    public void requestItems(@NonNull final ItemsCallback callback) {
        ensureConnected(new InitCallback() {
            @Override
            public void onResult(@NonNull ErrorInfo result) {
                // A failed connect ends the request with the connect's own error and no list.
                if (result.isError()) {
                    callback.onResult(result, null);
                    return;
                }
                mMobillClient.queryItems(new MobillClient.ItemsCallback() {
                    @Override
                    public void onResult(@NonNull MobillResponse response, List<MobillItem> resultList) {
                        // A null list is treated as a server failure, so joinPrices never walks a
                        // missing list.
                        if (response.isError() || resultList == null) {
                            callback.onResult(serverError(response), null);
                        } else {
                            joinPrices(resultList, callback);
                        }
                    }
                }, false);
            }
        });
    }

    private void joinPrices(@NonNull final List<MobillItem> items, @NonNull final ItemsCallback callback) {
        List<String> ids = new ArrayList<>();
        for (MobillItem item : items) {
            ids.add(item.getMarketItemId());
        }
        // All market item ids go to the store in one query, in the server's order.
        StoreBillingService.queryProducts(this, ids, new StoreBillingService.ProductsListener() {
            @Override
            public void onResult(int resultCode, List<StoreBillingService.Product> products) {
                if (resultCode != StoreBillingService.RESULT_OK) {
                    callback.onResult(storeError(resultCode, InAppExceptionType.INAPP_INITIALIZED_ERROR), null);
                    return;
                }
                // Indexes the store's products by productId; if two share an id, the later one is
                // kept.
                Map<String, StoreBillingService.Product> byId = new HashMap<>();
                for (StoreBillingService.Product product : products) {
                    byId.put(product.productId, product);
                }
                // Items the store does not sell have no price and are left out.
                List<ProductItem> joined = new ArrayList<>();
                // Keeps the server's order. For example, server items A, B and C, with the store
                // selling only A and C, give the list A, C.
                for (MobillItem item : items) {
                    StoreBillingService.Product product = byId.get(item.getMarketItemId());
                    if (product != null) {
                        // itemSeq is turned into a string with String.valueOf, which is the form
                        // requestPurchase compares productSeq against.
                        joined.add(new ProductItem(String.valueOf(item.getItemSeq()), item.getItemName(),
                                item.getMarketItemId(), product.price, product.currency));
                    }
                }
                callback.onResult(new ErrorInfo(0, "Success"), joined);
            }
        });
    }

    /**
     * The store's price for the item is looked up first, so the reservation carries it.
     */
    @Override
    public void requestPurchase(@NonNull final Activity activity, @NonNull final String productSeq,
                                @NonNull final String userId, int requestCode, @NonNull final PurchaseCallback callback) {
        // Fetches the whole priced list to find one item, so each purchase first costs a connect
        // check, a server query and a store query.
        requestItems(new ItemsCallback() {
            @Override
            public void onResult(@NonNull ErrorInfo result, List<ProductItem> resultList) {
                if (result.isError()) {
                    callback.onResult(result, null);
                    return;
                }
                // The comparison uses the string form of itemSeq; with no match, product stays
                // null and no price or currency is sent.
                ProductItem product = null;
                for (ProductItem item : resultList) {
                    if (item.getItemSeq().equals(productSeq)) {
                        product = item;
                    }
                }
                // An item without a store price is still reserved; the server decides whether it
                // is on sale.
                mMobillClient.reserve(productSeq, userId, product != null ? product.getCurrency() : null,
                        product != null ? product.getPrice() : null, new MobillClient.ResponseCallback() {
                    @Override
                    public void onResult(@NonNull MobillResponse response) {
                        // An error response and a null result both end the purchase with a server
                        // error.
                        JSONObject reserved = response.isError() ? null : (JSONObject) response.getResult();
                        if (reserved == null) {
                            callback.onResult(serverError(response), null);
                        } else {
                            // The reservation's paymentSeq and marketItemId drive the store
                            // purchase; a missing key gives optString's default rather than null.
                            purchase(activity, userId, reserved.optString("paymentSeq"),
                                    reserved.optString("marketItemId"), callback);
                        }
                    }
                });
            }
        });
    }

    private void purchase(@NonNull Activity activity, @NonNull final String userId, @NonNull final String paymentSeq,
                          @NonNull String marketItemId, @NonNull final PurchaseCallback callback) {
        // paymentSeq is passed as the purchase payload. findPurchase later matches the store's
        // developerPayload against the server's paymentSeq, so the two must stay linked.
        StoreBillingService.launchPurchase(activity, this, marketItemId, paymentSeq,
                new StoreBillingService.PurchaseListener() {
            @Override
            public void onResult(int resultCode, StoreBillingService.Purchase purchase) {
                if (resultCode != StoreBillingService.RESULT_OK) {
                    // A store failure such as RESULT_USER_CANCELED ends the flow before anything
                    // is sent to the server for verification.
                    callback.onResult(storeError(resultCode, InAppExceptionType.INAPP_PURCHASE_ERROR), null);
                } else {
                    verifyAndConsume(userId, purchase, callback);
                }
            }
        });
    }

    /**
     * The server checks the store's receipt and signature, the store consumes the purchase, and
     * the server confirms the consumption and answers with the payment.
     */
    private void verifyAndConsume(@NonNull final String userId, @NonNull final StoreBillingService.Purchase purchase,
                                  @NonNull final PurchaseCallback callback) {
        mMobillClient.verify(verifyBody("PURCHASE", userId, purchase), new MobillClient.ResponseCallback() {
            @Override
            public void onResult(@NonNull MobillResponse response) {
                if (response.isError()) {
                    // Any refusal from the server is reported as INAPP_VERIFY_SIGNATURE_ERROR,
                    // with the server's message or, when that is null, the type's message.
                    callback.onResult(error(InAppExceptionType.INAPP_VERIFY_SIGNATURE_ERROR, response.getMessage()), null);
                    return;
                }
                consumeAndConfirm(purchase, userId, callback);
            }
        });
    }

    private void consumeAndConfirm(@NonNull final StoreBillingService.Purchase purchase, @NonNull final String userId,
                                   @NonNull final PurchaseCallback callback) {
        // Consume runs only after the server accepted the purchase, so an unaccepted purchase
        // stays unconsumed in the store.
        StoreBillingService.consume(this, purchase.purchaseToken, new StoreBillingService.ResultListener() {
            @Override
            public void onResult(int resultCode) {
                if (resultCode != StoreBillingService.RESULT_OK) {
                    callback.onResult(storeError(resultCode, InAppExceptionType.INAPP_CONSUME_ERROR), null);
                    return;
                }
                // The CONSUME body has no signature, and the server's answer must be a JSONObject
                // before it can become a PaymentInfo.
                mMobillClient.verify(verifyBody("CONSUME", userId, purchase), new MobillClient.ResponseCallback() {
                    @Override
                    public void onResult(@NonNull MobillResponse response) {
                        if (response.isError() || !(response.getResult() instanceof JSONObject)) {
                            callback.onResult(error(InAppExceptionType.INAPP_VERIFY_CONSUME_ERROR,
                                    response.getMessage()), null);
                        } else {
                            // paymentInfo takes marketItemId and purchaseToken from the store
                            // purchase when the server's object lacks those keys.
                            callback.onResult(new ErrorInfo(0, "Success"),
                                    paymentInfo((JSONObject) response.getResult(), purchase));
                        }
                    }
                });
            }
        });
    }

    @Override
    public void requestIncompletePurchases(@NonNull final String userId, @NonNull final IncompletePurchasesCallback callback) {
        ensureConnected(new InitCallback() {
            @Override
            public void onResult(@NonNull ErrorInfo result) {
                if (result.isError()) {
                    callback.onResult(result, null);
                    return;
                }
                // DefaultIapClient.this is needed here because inside the anonymous InitCallback,
                // this is the callback, not the client.
                StoreBillingService.queryPurchases(DefaultIapClient.this, new StoreBillingService.PurchasesListener() {
                    @Override
                    public void onResult(int resultCode, List<StoreBillingService.Purchase> purchases) {
                        if (resultCode != StoreBillingService.RESULT_OK) {
                            callback.onResult(storeError(resultCode, InAppExceptionType.INAPP_INITIALIZED_ERROR), null);
                        } else if (purchases.isEmpty()) {
                            // No purchases gives success with an empty list, without calling the
                            // server.
                            callback.onResult(new ErrorInfo(0, "Success"), new ArrayList<PurchaseResult>());
                        } else {
                            verifyIncomplete(userId, purchases, callback);
                        }
                    }
                });
            }
        });
    }

    private void verifyIncomplete(@NonNull final String userId, @NonNull final List<StoreBillingService.Purchase> purchases,
                                  @NonNull final IncompletePurchasesCallback callback) {
        // Every purchase goes to the server in one multipleVerify call as a PURCHASE body, in the
        // store's order.
        JSONArray verifyList = new JSONArray();
        for (StoreBillingService.Purchase purchase : purchases) {
            verifyList.put(verifyBody("PURCHASE", userId, purchase));
        }
        mMobillClient.multipleVerify(verifyList, new MobillClient.ResponseCallback() {
            @Override
            public void onResult(@NonNull MobillResponse response) {
                if (response.isError() || !(response.getResult() instanceof JSONArray)) {
                    callback.onResult(serverError(response), null);
                } else {
                    // A fresh results list is both the accumulator and the cursor: its size is the
                    // index of the next answer to handle.
                    consumeVerified((JSONArray) response.getResult(), purchases, userId, new ArrayList<PurchaseResult>(), callback);
                }
            }
        });
    }

    /**
     * Sorts the server's per-payment answers one at a time: a verified payment that needs it is
     * consumed in the store, and any failure becomes that payment's error.
     */
    private void consumeVerified(@NonNull final JSONArray verified, @NonNull final List<StoreBillingService.Purchase> purchases,
                                 @NonNull final String userId, @NonNull final List<PurchaseResult> results, @NonNull final IncompletePurchasesCallback callback) {
        // Finishes once every answer has a result. For example, three answers finish on the fourth
        // call, when results holds three entries.
        if (results.size() == verified.length()) {
            callback.onResult(new ErrorInfo(0, "Success"), results);
            return;
        }
        // The answer is matched to a store purchase by paymentSeq, not by position.
        final JSONObject item = verified.optJSONObject(results.size());
        final StoreBillingService.Purchase purchase = findPurchase(purchases, item.optString("paymentSeq"));
        final PaymentInfo paymentInfo = paymentInfo(item, purchase);
        // A missing code reads as -1 and so counts as a failure; only an explicit 0 passes.
        if (item.optInt("code", -1) != 0) {
            results.add(new PurchaseResult(error(InAppExceptionType.MOBILL_RESPONSE_ON_FAILED,
                    item.optString("message", InAppExceptionType.MOBILL_RESPONSE_ON_FAILED.getMessage())), paymentInfo));
            consumeVerified(verified, purchases, userId, results, callback);
        } else if (!item.optBoolean("consumeNecessity") || purchase == null) {
            results.add(new PurchaseResult(new ErrorInfo(0, "Success"), paymentInfo));
            consumeVerified(verified, purchases, userId, results, callback);
        } else {
            // Uses the same consume and confirm path as a new purchase. The next answer is handled
            // only from this callback, so at most one consume runs at a time.
            consumeAndConfirm(purchase, userId, new PurchaseCallback() {
                @Override
                public void onResult(@NonNull ErrorInfo result, PaymentInfo confirmed) {
                    // A failed consume still records an entry, keeping the verified payment info,
                    // so one failure does not stop the rest.
                    results.add(new PurchaseResult(result, confirmed != null ? confirmed : paymentInfo));
                    consumeVerified(verified, purchases, userId, results, callback);
                }
            });
        }
    }

    private static StoreBillingService.Purchase findPurchase(@NonNull List<StoreBillingService.Purchase> purchases,
                                                             String paymentSeq) {
        for (StoreBillingService.Purchase purchase : purchases) {
            // Returns the first purchase whose developerPayload equals paymentSeq, or null when
            // none does, which consumeVerified treats as nothing to consume.
            if (purchase.developerPayload.equals(paymentSeq)) {
                return purchase;
            }
        }
        return null;
    }

    @NonNull
    private JSONObject verifyBody(@NonNull String verifyType, @NonNull String userId,
                                  @NonNull StoreBillingService.Purchase purchase) {
        JSONObject body = new JSONObject();
        try {
            // userChannel comes from MobillClient, and paymentSeq and receipt from the purchase;
            // the same body shape serves single and batch verification.
            body.put("verifyType", verifyType)
                    .put("paymentSeq", purchase.developerPayload)
                    .put("userKey", userId)
                    .put("userChannel", mMobillClient.getUserChannel())
                    .put("receipt", purchase.receipt);
            // Only PURCHASE bodies carry the signature; CONSUME bodies send the receipt alone.
            if ("PURCHASE".equals(verifyType)) {
                body.put("signature", purchase.signature);
            }
        } catch (JSONException e) {
            // Not reached: every key is a non-null string.
        }
        return body;
    }

    /**
     * The server's payment, with the purchase's fields filling in what the server left out.
     */
    @NonNull
    private static PaymentInfo paymentInfo(@NonNull JSONObject payment, StoreBillingService.Purchase purchase) {
        // For marketItemId and purchaseToken, the server's key wins whenever it is present, even
        // if its value is empty. The purchase's fields are used only when the key is absent and a
        // purchase was found.
        return new PaymentInfo(
                MobillClient.optString(payment, "paymentSeq"),
                MobillClient.optString(payment, "itemSeq"),
                payment.has("marketItemId") || purchase == null ? MobillClient.optString(payment, "marketItemId") : purchase.productId,
                MobillClient.optString(payment, "price"),
                MobillClient.optString(payment, "currency"),
                payment.has("purchaseToken") || purchase == null ? MobillClient.optString(payment, "purchaseToken") : purchase.purchaseToken);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The store's answers arrive through its listeners.
    }

    @Override
    public void release() {
        // The flag clears after the disconnect, so the next ensureConnected calls init again.
        StoreBillingService.disconnect(this);
        mConnected = false;
    }

    @NonNull
    private static ErrorInfo error(@NonNull InAppExceptionType type) {
        return new ErrorInfo(type.getErrorCode(), type.getMessage());
    }

    @NonNull
    private static ErrorInfo error(@NonNull InAppExceptionType type, String message) {
        // A null message from the server falls back to the type's own message.
        return new ErrorInfo(type.getErrorCode(), message != null ? message : type.getMessage());
    }

    /**
     * A server failure, or a transport failure, as MOBILL_RESPONSE_ON_FAILED with its message.
     */
    @NonNull
    private static ErrorInfo serverError(@NonNull MobillResponse response) {
        return error(InAppExceptionType.MOBILL_RESPONSE_ON_FAILED, response.getMessage());
    }

    /**
     * Maps a store result code; other failures become otherwise.
     */
    @NonNull
    private static ErrorInfo storeError(int resultCode, @NonNull InAppExceptionType otherwise) {
        // For example, RESULT_USER_CANCELED gives USER_CANCEL's code, while an unlisted code such
        // as 7 with INAPP_PURCHASE_ERROR gives that type's code and its message with " (store
        // result 7)" appended.
        switch (resultCode) {
            case StoreBillingService.RESULT_OK:
                return new ErrorInfo(0, "Success");
            case StoreBillingService.RESULT_NEED_UPDATE:
                return error(InAppExceptionType.INAPP_ONESTORE_NEED_UPDATE);
            case StoreBillingService.RESULT_NEED_LOGIN:
                return error(InAppExceptionType.INAPP_ONESTORE_NEED_LOGIN);
            case StoreBillingService.RESULT_USER_CANCELED:
                return error(InAppExceptionType.USER_CANCEL);
            default:
                return error(otherwise, otherwise.getMessage() + " (store result " + resultCode + ")");
        }
    }
}
