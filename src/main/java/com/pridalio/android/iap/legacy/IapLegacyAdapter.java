/*
 * Adapts the callback-based IapClient and MobillClient APIs to the older InAppPurchase interface,
 * which reports results as a JSON object or array plus an InAppPurchaseException. Settings such as
 * the user id, app id and server phase are written to, and read back from, the InAppConfig
 * singleton. A purchase runs through IapServicePurchaseActivity: a callback is registered in
 * CallbackRegistry before the activity starts, and the activity reports through it. Item and
 * incomplete-purchase queries first pass through ensureLogin, then make the client request and
 * release the client once they have reported. A shared static flag prevents a purchase and an
 * incomplete-purchase run from overlapping.
 */
package com.pridalio.android.iap.legacy;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.milevo.mobill.api.core.InAppServer;
import com.milevo.mobill.api.exception.InAppExceptionType;
import com.pridalio.android.iap.InAppPurchase;
import com.pridalio.android.iap.ErrorInfo;
import com.pridalio.android.iap.IapClient;
import com.pridalio.android.iap.PaymentInfo;
import com.pridalio.android.iap.ProductItem;
import com.pridalio.android.iap.PurchaseResult;
import com.pridalio.android.iap.exception.InAppPurchaseException;
import com.pridalio.android.iap.legacy.exception.ExceptionFactory;
import com.pridalio.android.iap.mobill.MobillClient;
import com.pridalio.android.iap.mobill.MobillItem;
import com.pridalio.android.iap.mobill.MobillPayment;
import com.pridalio.android.iap.mobill.MobillResponse;
import com.pridalio.android.iap.util.SimpleAlertDialog;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IapLegacyAdapter implements InAppPurchase {

    // Constants
    private static final int REQUEST_CODE_LOGIN = 257;
    /**
     * These codes are passed to startActivityForResult so that the login and purchase activity
     * results can be told apart in the calling activity.
     */
    private static final int REQUEST_CODE_PURCHASE = 258;

    // Guards against concurrent purchase flows
    private static final AtomicBoolean purchaseInProgress = new AtomicBoolean(false);

    /**
     * Runs client.init and passes its result on. If init fails with the need-login code, the user
     * is asked first. On "yes", the login activity's result is delivered, and the caller goes on
     * with the same client and releases it. On "no", the original init error is delivered.
     */
    private void ensureLogin(@NonNull Activity activity,
                             @NonNull final IapClient client, @NonNull final IapClient.InitCallback callback) {
        // The init result is inspected before the caller sees it, so a need-login error can be
        // turned into a login attempt instead of a failure.
        client.init(new IapClient.InitCallback() {
            @Override
            public void onResult(@NonNull final ErrorInfo result) {
                // Only the error code matched by isLoginRequired leads to the dialog. Success and
                // every other error pass straight to the callback.
                if (!result.isSuccess() && isLoginRequired(result)) {

                    DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The login activity reports through CallbackRegistry rather than a
                            // return value, so the caller's callback is registered before the
                            // activity starts. The login result then takes the place of the
                            // original init error.
                            CallbackRegistry.getInstance().register(new IapClient.ErrorCallback() {
                                @Override
                                public void onResult(@NonNull final ErrorInfo loginResult) {
                                    callback.onResult(loginResult);
                                }
                            });
                            Intent intent = new Intent(activity, IapServiceLoginActivity.class);
                            activity.startActivityForResult(intent, REQUEST_CODE_LOGIN);

                        }
                    };
                    DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Declining delivers the original need-login error, which the query
                            // methods treat as an init failure.
                            callback.onResult(result);
                        }
                    };

                    // Shows a yes/no prompt asking the user to log in before items can be queried.
                    // The callback runs from whichever button listener fires.
                    SimpleAlertDialog.show(activity, "로그인",
                            "상품 조회를 위해 원스토어 로그인이 필요합니다.\n로그인 하시겠습니까?",
                            "예", positiveListener, "아니요", negativeListener, false
                    );
                } else {
                    callback.onResult(result);
                }
            }
        });
    }

    @Override
    public void requestPurchase(Activity activity, long itemSeq, String extraData, float price, PurchaseCallback callback) {
        // The extra data and price arguments are dropped, and only the item sequence is used for
        // the purchase.
        requestPurchase(activity, itemSeq, callback);
    }

    @Override
    public void requestPurchase(final Activity activity, long productSeq, final PurchaseCallback callback) {

        final String userId = InAppConfig.getInstance().getUserId();

        // The user id must have been set through registerUserId beforehand. A null or empty id
        // fails at once with AUTHORIZATION_ERROR and leaves the in-progress flag untouched.
        if (TextUtils.isEmpty(userId)) {
            callback.onCallback(null, ExceptionFactory.fromExceptionType(InAppExceptionType.AUTHORIZATION_ERROR));

        } else if (purchaseInProgress.getAndSet(true)) {
            // getAndSet claims the flag atomically. A second call made while a purchase or
            // incomplete-purchase run is active gets INAPP_IN_PROGRESS_ERROR and leaves the flag
            // set for the running flow.
            callback.onCallback(null, ExceptionFactory.fromExceptionType(InAppExceptionType.INAPP_IN_PROGRESS_ERROR));

        } else {
            // Register listener callback
            CallbackRegistry registry = CallbackRegistry.getInstance();
            // The purchase activity looks this callback up in the registry, so it has to be
            // registered before the activity is started.
            registry.register(new IapClient.PurchaseCallback() {
                @Override
                public void onResult(@NonNull ErrorInfo result, @Nullable PaymentInfo paymentInfo) {

                    JSONObject responseObj = null;
                    InAppPurchaseException responseErr = null;

                    if (result.isError()) {
                        responseErr = ExceptionFactory.fromErrorInfo(result);
                    }

                    // A result error and payment JSON can both be returned. If converting the
                    // payment throws, the resulting INAPP_DEVELOPER_ERROR replaces any error taken
                    // from the result.
                    if (paymentInfo != null) {
                        try {
                            // toPaymentJson parses the itemSeq and price strings, so a value such
                            // as "abc" throws NumberFormatException, which is caught here and
                            // turned into a developer error.
                            responseObj = toPaymentJson(paymentInfo);

                        } catch (Exception e) {
                            responseErr = new InAppPurchaseException(
                                    InAppExceptionType.INAPP_DEVELOPER_ERROR.getErrorCode(), e.getMessage());
                        }
                    }

                    // The flag is cleared before the caller is notified, so the caller may start
                    // another purchase from inside its own callback.
                    purchaseInProgress.set(false);

                    callback.onCallback(responseObj, responseErr);
                }
            });

            Intent intent = new Intent(activity, IapServicePurchaseActivity.class);
            intent.putExtra(IapServicePurchaseActivity.EXTRA_USER_ID, userId);
            // The product sequence travels as a string extra. The activity rejects an empty one
            // with an error result.
            intent.putExtra(IapServicePurchaseActivity.EXTRA_PRODUCT_SEQ, String.valueOf(productSeq));
            activity.startActivityForResult(intent, REQUEST_CODE_PURCHASE);
        }
    }

    @Override
    public void queryPurchases(Activity activity, final PurchaseListCallback callback) {

        String userId = InAppConfig.getInstance().getUserId();

        // Like requestPurchase, this needs a registered user id, but it does not take the
        // in-progress flag.
        if (TextUtils.isEmpty(userId)) {
            callback.onCallback(null, ExceptionFactory.fromExceptionType(InAppExceptionType.AUTHORIZATION_ERROR));

        } else {
            MobillClient mobillClient = InAppConfig.getInstance().getMobillClient(activity);
            // Purchases are read through MobillClient by user id, not through IapClient, so no
            // login check runs on this path.
            mobillClient.queryPurchases(userId, new MobillClient.PaymentsCallback() {
                @Override
                public void onResult(@NonNull MobillResponse response, @Nullable List<MobillPayment> resultList) {

                    JSONArray responseArr = null;
                    InAppPurchaseException responseErr = null;

                    // A failed response becomes MOBILL_RESPONSE_ON_FAILED carrying the server
                    // message. Any list that comes with it is still converted and returned.
                    if (response.isError()) {
                        responseErr = new InAppPurchaseException(
                                InAppExceptionType.MOBILL_RESPONSE_ON_FAILED.getErrorCode(),
                                response.getMessage()
                        );
                    }

                    if (resultList != null) {
                        responseArr = new JSONArray();

                        for (MobillPayment payment : resultList) {
                            try {
                                // A payment whose conversion throws is logged and left out of the
                                // array instead of failing the whole list. putOpt leaves out any
                                // key whose value is null.
                                JSONObject json = new JSONObject()
                                        .putOpt("paymentSeq", payment.getPaymentSeq())
                                        .putOpt("itemSeq", Long.valueOf(payment.getItemSeq()))
                                        .putOpt("price", Float.valueOf(payment.getPrice()))
                                        .putOpt("currency", payment.getCurrency())
                                        .putOpt("purchaseToken", payment.getPurchaseToken());

                                responseArr.put(json);

                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // The array is null when the response carried no list, and empty when it
                    // carried an empty one.
                    callback.onCallback(responseArr, responseErr);
                }
            });
        }
    }

    @Override
    public void queryItems(Activity activity, final ItemListCallback callback) {

        // The client is built from the application context and must be released on every path.
        // Both callbacks below release it after reporting.
        final IapClient client = InAppConfig.getInstance().getIapClient(activity.getApplicationContext());

        final IapClient.ItemsCallback itemsCallback = new IapClient.ItemsCallback() {
            @Override
            public void onResult(@NonNull ErrorInfo result, @Nullable List<ProductItem> resultList) {

                JSONArray responseArr = null;
                InAppPurchaseException responseErr = null;

                if (result.isError()) {
                    responseErr = ExceptionFactory.fromErrorInfo(result);
                }

                if (resultList != null) {
                    responseArr = new JSONArray();

                    // Items that fail conversion are logged and skipped, so the array can hold
                    // fewer entries than the result list.
                    for (ProductItem item : resultList) {
                        try {
                            responseArr.put(toItemJson(item));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                callback.onCallback(responseArr, responseErr);

                // The client is released only after the caller's callback returns, so it remains
                // usable inside that callback but not afterwards.
                client.release();
            }
        };

        // requestItems is called only after ensureLogin reports success, which includes a
        // successful login through the login activity.
        ensureLogin(activity, client, new IapClient.InitCallback() {
            @Override
            public void onResult(@NonNull ErrorInfo result) {
                if (result.isError()) {
                    callback.onCallback(null, ExceptionFactory.fromErrorInfo(result));
                    client.release();
                } else {
                    client.requestItems(itemsCallback);
                }
            }
        });
    }

    @Override
    public void queryTCConsoleItems(Activity activity, final ItemListCallback callback) {
        // Items are read through MobillClient with no user-id or login check. The trailing true is
        // passed on to queryItems unchanged.
        MobillClient mobillClient = InAppConfig.getInstance().getMobillClient(activity);
        mobillClient.queryItems(new MobillClient.ItemsCallback() {
            @Override
            public void onResult(@NonNull MobillResponse response, @Nullable List<MobillItem> resultList) {

                JSONArray responseArr = null;
                InAppPurchaseException responseErr = null;

                if (response.isError()) {
                    responseErr = new InAppPurchaseException(
                            InAppExceptionType.MOBILL_RESPONSE_ON_FAILED.getErrorCode(),
                            response.getMessage()
                    );
                }

                if (resultList != null) {
                    responseArr = new JSONArray();

                    for (MobillItem item : resultList) {
                        try {
                            // Fields are copied as MobillItem returns them. putOpt drops any key
                            // whose value is null, so a missing field is absent from the object
                            // rather than null.
                            JSONObject itemJson = new JSONObject()
                                    .putOpt("itemSeq", item.getItemSeq())
                                    .putOpt("itemName", item.getItemName())
                                    .putOpt("marketId", item.getMarketId())
                                    .putOpt("marketItemId", item.getMarketItemId())
                                    .putOpt("usingStatus", item.getUsingStatus())
                                    .putOpt("regYmdt", item.getRegYmdt())
                                    .putOpt("appName", item.getAppName());

                            responseArr.put(itemJson);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                callback.onCallback(responseArr, responseErr);
            }
        }, true);
    }

    @Override
    public void processesIncompletePurchases(Activity activity, final IncompletePurchasesCallback callback) {

        final String userId = InAppConfig.getInstance().getUserId();

        if (TextUtils.isEmpty(userId)) {
            callback.onCallback(null, ExceptionFactory.fromExceptionType(InAppExceptionType.AUTHORIZATION_ERROR));

        } else if (purchaseInProgress.getAndSet(true)) {
            callback.onCallback(null, ExceptionFactory.fromExceptionType(InAppExceptionType.INAPP_IN_PROGRESS_ERROR));

        } else {
            // From here on, every path must clear the in-progress flag. Both callbacks below clear
            // it before reporting.
            final IapClient client = InAppConfig.getInstance().getIapClient(activity.getApplicationContext());

            final IapClient.IncompletePurchasesCallback incompleteCallback = new IapClient.IncompletePurchasesCallback() {
                @Override
                public void onResult(@NonNull ErrorInfo result, @Nullable List<PurchaseResult> resultList) {

                    JSONObject responseObj = null;
                    InAppPurchaseException responseErr = null;

                    if (result.isError()) {
                        responseErr = ExceptionFactory.fromErrorInfo(result);
                    }

                    if (resultList != null) {
                        JSONArray successListArr = new JSONArray();
                        JSONArray failListArr = new JSONArray();

                        for (PurchaseResult purchaseResult : resultList) {
                            JSONArray targetArr = null;

                            // Each result is sorted into successList or failList by its own error.
                            // The overall result's error is reported separately, in responseErr.
                            if (purchaseResult.getError().isSuccess()) {
                                targetArr = successListArr;
                            } else {
                                targetArr = failListArr;
                            }

                            try {
                                // A payment whose conversion throws is logged and ends up in
                                // neither list.
                                targetArr.put(toPaymentJson(purchaseResult.getPaymentInfo()));
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // Both keys are present whenever a result list arrived, even if the arrays
                        // are empty, because the arrays themselves are never null.
                        try {
                            responseObj = new JSONObject()
                                    .putOpt("successList", successListArr)
                                    .putOpt("failList", failListArr);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    purchaseInProgress.set(false);

                    callback.onCallback(responseObj, responseErr);

                    client.release();
                }
            };

            ensureLogin(activity, client, new IapClient.InitCallback() {
                @Override
                public void onResult(@NonNull ErrorInfo result) {
                    if (result.isError()) {
                        // An init or login failure has to clear the flag here, since
                        // incompleteCallback never runs on this path.
                        purchaseInProgress.set(false);
                        callback.onCallback(null, ExceptionFactory.fromErrorInfo(result));
                        client.release();
                    } else {
                        client.requestIncompletePurchases(userId, incompleteCallback);
                    }
                }
            });
        }
    }

    /**
     * A null itemSeq or price stays null, and putOpt then drops that key. Non-null values are
     * parsed, so "1200" becomes 1200L and "1.5" becomes 1.5f, while a non-numeric string throws
     * NumberFormatException to the caller.
     */
    @NonNull
    private static JSONObject toPaymentJson(@NonNull PaymentInfo paymentInfo) throws JSONException {
        return new JSONObject()
                .putOpt("paymentSeq", paymentInfo.getPaymentSeq())
                .putOpt("itemSeq", paymentInfo.getItemSeq() != null ? Long.valueOf(paymentInfo.getItemSeq()) : null)
                .putOpt("marketItemId", paymentInfo.getMarketItemId())
                .putOpt("price", paymentInfo.getPrice() != null ? Float.valueOf(paymentInfo.getPrice()) : null)
                .putOpt("currency", paymentInfo.getCurrency())
                .putOpt("purchaseToken", paymentInfo.getPurchaseToken());
    }

    @NonNull
    private static JSONObject toItemJson(@NonNull ProductItem productItem) throws JSONException {
        // Unlike toPaymentJson, itemSeq and price are parsed without null checks. A non-numeric
        // value throws, and queryItems then skips the item.
        String itemSeq          = productItem.getItemSeq(); // as long
        String itemName         = productItem.getItemName();
        String marketItemId     = productItem.getMarketItemId();
        String price            = productItem.getPrice(); // as float
        String currency         = productItem.getCurrency();
        // The localized price is computed from the raw price string before the numeric fields are
        // parsed.
        String localizedPrice   = formatLocalizedPrice(price, currency);

        return new JSONObject()
                .putOpt("itemSeq", Long.valueOf(itemSeq))
                .putOpt("itemName", itemName)
                .putOpt("marketItemId", marketItemId)
                .putOpt("price", Float.valueOf(price))
                .putOpt("currency", currency)
                .putOpt("localizedPrice", localizedPrice);
    }

    @Override
    public void setDebugMode(boolean isDebugMode) {
        InAppConfig.getInstance().setDebugMode(isDebugMode);
    }

    @Override
    public void registerUserId(String userId) {
        InAppConfig.getInstance().setUserId(userId);
    }

    @Override
    public void registerAppId(long appId) {
        InAppConfig.getInstance().setAppId(appId);
    }

    @Override
    public void registerMarketId(String marketId) {
        InAppConfig.getInstance().setMarketId(marketId);
    }

    @Override
    public void registerServerPhase(InAppServer serverPhase) {
        // The server phase is stored by its enum constant name.
        InAppConfig.getInstance().setServerPhase(serverPhase.name());
    }

    private boolean isLoginRequired(@NonNull ErrorInfo errorInfo) {
        return errorInfo.getCode() == InAppExceptionType.INAPP_ONESTORE_NEED_LOGIN.getErrorCode();
    }

    private static String formatLocalizedPrice(String price, String currencyCode) {
        String localizedPrice = price;

        // Only a three-letter code is passed to Currency.getInstance. Any other value, such as
        // null or "WON1", returns the raw price string unchanged.
        if (currencyCode != null && currencyCode.matches("[a-zA-Z]{3}")) {
            Currency currency = Currency.getInstance(currencyCode);
            if (currency != null) {
                BigDecimal priceBigDecimal = new BigDecimal(price);

                // The formatter follows the device's default locale and is given the item's
                // currency, so the symbol and number grouping depend on the device.
                NumberFormat nf = NumberFormat.getCurrencyInstance();
                nf.setMaximumFractionDigits(5);
                nf.setCurrency(currency);

                // The price goes through BigDecimal and then double. A non-numeric price string
                // throws NumberFormatException here.
                localizedPrice = nf.format(priceBigDecimal.doubleValue());
            }
        }

        return localizedPrice;
    }
}
