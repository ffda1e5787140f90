/*
 * Calls the IAP server's item, purchase, reserve and verify endpoints for one app, market and user
 * channel. Each request method builds a path from an InAppApi template and, for a POST, a JSON
 * body. It hands them to send, which runs execute on a new thread and posts the MobillResponse
 * back through a main-looper Handler. execute catches every Exception and turns it into
 * CODE_TRANSPORT_ERROR, so callers get a response instead of an exception. queryItems and
 * queryPurchases also parse the result into model lists, and pass null when the response is an
 * error or has an unexpected shape.
 */
package com.pridalio.android.iap.mobill;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.milevo.mobill.api.core.InAppApi;
import com.pridalio.android.iap.http.DefaultHttpRequest;
import com.pridalio.android.iap.http.HttpClient;
import com.pridalio.android.iap.http.HttpResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The IAP server's REST client, on the same paths as the milevo library. Requests run on a worker
 * thread; callbacks come back on the main thread.
 */
public class MobillClient {

    private static final String TAG = "MobillClient";

    // Instance variables
    private final String  mHost;
    private final long    mAppId;
    private final String  mMarketId;
    private final String  mUserChannel;
    private final boolean mDebugMode;
    /**
     * Bound to the main looper, so callbacks run on the main thread whatever thread made the
     * request, even one that has no looper.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * execute joins the host to each path by plain string concatenation, so the host must include
     * the scheme and match the paths' leading slash.
     */
    public MobillClient(@NonNull String host, long appId, String marketId, String userChannel, boolean debugMode) {
        mHost        = host;
        mAppId       = appId;
        mMarketId    = marketId;
        mUserChannel = userChannel;
        mDebugMode   = debugMode;
    }

    public String getUserChannel() {
        return mUserChannel;
    }

    /**
     * The app's items; allItems asks for every item of the console.
     */
    public void queryItems(@NonNull final ItemsCallback callback, boolean allItems) {
        // Locale.US keeps the app id in ASCII digits whatever the device locale; with allItems
        // true the path ends in "?isAllItem=true".
        String path = String.format(Locale.US, InAppApi.QUERY_ITEMS.getUri(), mAppId) + (allItems ? "?isAllItem=true" : "");
        send("GET", path, null, new ResponseCallback() {
            @Override
            public void onResult(@NonNull MobillResponse response) {
                List<MobillItem> items = null;
                // On an error, or when the result is not an object, items stays null. A successful
                // object without an itemList gives an empty list instead.
                if (!response.isError() && response.getResult() instanceof JSONObject) {
                    JSONArray itemList = ((JSONObject) response.getResult()).optJSONArray("itemList");
                    items = new ArrayList<>();
                    for (int i = 0; itemList != null && i < itemList.length(); i++) {
                        // optJSONObject returns null for an entry that is not an object, so such
                        // an entry reaches MobillItem as null.
                        items.add(new MobillItem(itemList.optJSONObject(i)));
                    }
                }
                callback.onResult(response, items);
            }
        });
    }

    /**
     * The user's payments that were not consumed.
     */
    public void queryPurchases(@NonNull String userId, @NonNull final PaymentsCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("appSeq", mAppId).put("userChannel", mUserChannel).put("userKey", userId);
        } catch (JSONException e) {
            // Not reached: no value is a non-finite number.
        }
        send("POST", InAppApi.QUERY_PURCHASES.getUri(), body.toString(), new ResponseCallback() {
            @Override
            public void onResult(@NonNull MobillResponse response) {
                List<MobillPayment> payments = null;
                // The result has to be a JSONArray; an empty array gives an empty list, while any
                // other shape gives null.
                if (!response.isError() && response.getResult() instanceof JSONArray) {
                    JSONArray list = (JSONArray) response.getResult();
                    payments = new ArrayList<>();
                    for (int i = 0; i < list.length(); i++) {
                        payments.add(new MobillPayment(list.optJSONObject(i)));
                    }
                }
                callback.onResult(response, payments);
            }
        });
    }

    /**
     * Reserves a payment for the item; the result carries paymentSeq and the marketItemId to buy.
     */
    public void reserve(@NonNull String itemSeq, @NonNull String userId, @Nullable String currency,
                        @Nullable String price, @NonNull ResponseCallback callback) {
        JSONObject body = new JSONObject();
        try {
            // itemSeq must be a decimal integer and price a decimal number. Otherwise
            // Long.parseLong or Double.valueOf throws an unchecked NumberFormatException to the
            // caller before any request is sent. putOpt leaves currency and price out when they
            // are null; for example, the price "1200" is sent as 1200.0. location is the device
            // locale's country code.
            body.put("appSeq", mAppId)
                    .put("itemSeq", Long.parseLong(itemSeq))
                    .put("userKey", userId)
                    .put("billingUserId", userId)
                    .put("userChannel", mUserChannel)
                    .put("location", Locale.getDefault().getCountry())
                    .putOpt("currency", currency)
                    .putOpt("price", price != null ? Double.valueOf(price) : null);
        } catch (JSONException e) {
            // Not reached: the price is a finite store price.
        }
        send("POST", String.format(InAppApi.RESERVE.getUri(), mMarketId), body.toString(), callback);
    }

    public void verify(@NonNull JSONObject body, @NonNull ResponseCallback callback) {
        send("POST", String.format(InAppApi.VERIFY.getUri(), mMarketId), body.toString(), callback);
    }

    public void multipleVerify(@NonNull JSONArray verifyList, @NonNull ResponseCallback callback) {
        JSONObject body = new JSONObject();
        try {
            // The key is spelled as the server expects it.
            body.put("verfiyPaymentList", verifyList);
        } catch (JSONException e) {
            // Not reached: the key is not null.
        }
        send("POST", String.format(InAppApi.MULTIPLE_VERIFY.getUri(), mMarketId), body.toString(), callback);
    }

    /**
     * Every call starts its own thread, so concurrent requests are not ordered and their callbacks
     * can arrive in a different order from the calls.
     */
    private void send(@NonNull final String method, @NonNull final String path, @Nullable final String body,
                      @NonNull final ResponseCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // execute catches every Exception, so the callback receives a MobillResponse even
                // when the request failed.
                final MobillResponse response = execute(method, path, body);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(response);
                    }
                });
            }
        }).start();
    }

    /**
     * Reads the {code, message, result} envelope. A non-200 status, an I/O failure or a body that
     * is not that envelope is a transport error.
     */
    @NonNull
    private MobillResponse execute(@NonNull String method, @NonNull String path, @Nullable String body) {
        try {
            if (mDebugMode) {
                // In debug mode the full URL and the request body are written to logcat, and the
                // status and response body are written after the call.
                Log.d(TAG, method + " " + mHost + path + (body != null ? " " + body : ""));
            }
            DefaultHttpRequest.Builder builder = DefaultHttpRequest.newBuilder()
                    .setUrl(mHost + path)
                    .setMethod(method);
            if (body != null) {
                // The JSON Content-Type header is set only when there is a body, which here means
                // the POST requests.
                builder.addHeader("Content-Type", "application/json; charset=UTF-8").setBody(body);
            }
            HttpResponse response = HttpClient.execute(builder.build());
            if (mDebugMode) {
                Log.d(TAG, response.getCode() + " " + response.getBody());
            }
            if (!response.isSuccess()) {
                // The message reads, for example, "HTTP 500 Internal Server Error".
                return new MobillResponse(MobillResponse.CODE_TRANSPORT_ERROR,
                        "HTTP " + response.getCode() + " " + response.getMessage(), null);
            }
            // new JSONObject throws for a body that is null or not an object, and getInt throws
            // when code is missing or not a number. Both end in the catch below as transport
            // errors. message and result are optional, and a missing result gives null.
            JSONObject envelope = new JSONObject(response.getBody());
            return new MobillResponse(envelope.getInt("code"), optString(envelope, "message"), envelope.opt("result"));

        } catch (Exception e) {
            // The message is the exception's toString, which gives its class name and message.
            return new MobillResponse(MobillResponse.CODE_TRANSPORT_ERROR, e.toString(), null);
        }
    }

    /**
     * The value as a string, or null when the key is missing or JSON null.
     */
    @Nullable
    public static String optString(@NonNull JSONObject json, @NonNull String key) {
        // optString alone would turn a JSON null into the text "null"; checking isNull first
        // returns Java null for both a missing key and a JSON null.
        return json.isNull(key) ? null : json.optString(key);
    }

    public interface ItemsCallback {
        /**
         * resultList is null when the response is an error or its result is not a JSON object.
         */
        void onResult(@NonNull MobillResponse response, @Nullable List<MobillItem> resultList);
    }

    public interface PaymentsCallback {
        /**
         * resultList is null when the response is an error or its result is not a JSON array.
         */
        void onResult(@NonNull MobillResponse response, @Nullable List<MobillPayment> resultList);
    }

    public interface ResponseCallback {
        void onResult(@NonNull MobillResponse response);
    }
}
