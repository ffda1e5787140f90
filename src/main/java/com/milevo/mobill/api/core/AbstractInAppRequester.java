/*
 * Builds and sends the billing server's JSON requests for reservation, verification, purchase
 * queries and item lists, and holds the JSON key names and result codes shared by the rest of the
 * core. Each request method fills a JSONObject from InAppConfigurationManager's singleton state or
 * from the caller's arguments. It points an AbstractRequest.Builder at a URI from one of the
 * get...ApiUri helpers and hands it to a JSONRequestRunner. Replies go through a new
 * InAppResponseListener, which turns them into InAppCallback calls. Subclasses supply only single
 * verification; the final methods behave the same for every market.
 */
package com.milevo.mobill.api.core;

import com.google.gson.JsonElement;
import com.milevo.mobill.api.exception.InAppRuntimeException;
import com.milevo.mobill.net.AbstractRequest;
import com.milevo.mobill.net.HttpMethod;
import com.milevo.mobill.net.JSONRequestRunner;
import com.milevo.mobill.net.RequestRunner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class AbstractInAppRequester.
 */
public abstract class AbstractInAppRequester {

    public enum VerifyType {
        PURCHASE,
        CONSUME,
    }

    public enum LogLevel {
        DEBUG,
        INFO,
        WARN,
        ERROR
    }

    /**
     * Each URI is the configured host followed by an InAppApi path template. For reserve and the
     * two verify paths, the template's format placeholder is filled with the current market's id,
     * so the market must be set before these are built.
     */
    protected String getReserveApiUri() {
        return InAppConfiguration.getAPIHost() + String.format(InAppApi.RESERVE.getUri(), InAppConfiguration.inAppMarket.getMarketId());
    }

    protected String getVerifyApiUri() {
        return InAppConfiguration.getAPIHost() + String.format(InAppApi.VERIFY.getUri(), InAppConfiguration.inAppMarket.getMarketId());
    }

    protected String getMultipleVerifyApiUri() {
        return InAppConfiguration.getAPIHost() + String.format(InAppApi.MULTIPLE_VERIFY.getUri(), InAppConfiguration.inAppMarket.getMarketId());
    }

    /**
     * Unlike the reserve and verify paths, the query-purchases and consume templates are used as
     * they stand, with no String.format call.
     */
    protected String getQueryPurchasesApiUri() {
        return InAppConfiguration.getAPIHost() + InAppApi.QUERY_PURCHASES.getUri();
    }

    protected String getConsumeApiUri() {
        return InAppConfiguration.getAPIHost() + InAppApi.CONSUME.getUri();
    }

    /**
     * The item query path is filled with the numeric app id rather than the market id.
     */
    protected String getQueryItemsApiUri() {
        return InAppConfiguration.getAPIHost() + String.format(InAppApi.QUERY_ITEMS.getUri(), InAppConfiguration.appId);
    }

    /**
     * Market-specific: each subclass decides how the container object becomes a verify request.
     */
    public abstract void requestVerification(final JSONObject containerObject, final InAppCallback<JsonElement> aCallback);

    /**
     * Sends all purchases in one POST under the single key verfiyPaymentList. Unlike the final
     * methods, a JSONException from building the body reaches the caller instead of being wrapped.
     */
    public void requestMultipleVerification(final JSONArray pruchases, final InAppCallback<JsonElement> aCallback) throws JSONException {

        final JSONObject jsonObjParams = new JSONObject();
        jsonObjParams.put("verfiyPaymentList", pruchases);

        AbstractRequest.Builder builder = new AbstractRequest.Builder(getMultipleVerifyApiUri())
                .method(HttpMethod.POST)
                .enableJsonBody(true)
                .params(jsonObjParams);

        // A fresh listener per call matters because InAppResponseListener keeps the error code of
        // its own reply.
        RequestRunner<JSONObject> runner = new JSONRequestRunner(builder);
        runner.call(new InAppResponseListener(aCallback));
    }

    /**
     * 마켓별 차이점 없음. => final.
     *
     * @param aCallback the a callback
     */
    public final void requestReservation(final INEItem item, final InAppCallback<JsonElement> aCallback) {

        final JSONObject jsonObjParams = new JSONObject();

        try {

            // Values come from the configuration singleton, so initialization must have created
            // the user session first; otherwise getUserSession() returns null and these calls
            // throw.
            jsonObjParams.put(APP_SEQ_KEY, InAppConfigurationManager.getInstance().getAppId());
            jsonObjParams.put(ITEM_SEQ_KEY, item.getItemId());
            jsonObjParams.put(CURRENCY_KEY, item.getCurrency());
            jsonObjParams.put(PRICE_KEY, item.getPrice());

            jsonObjParams.put(USER_CHANNEL_KEY, InAppConfigurationManager.getInstance().getUserSession().getUserChannel());
            jsonObjParams.put(USER_KEY, InAppConfigurationManager.getInstance().getUserSession().getUserId());
            // The billing user id is sent with the same value as the user key.
            jsonObjParams.put(BILLING_ID_KEY, InAppConfigurationManager.getInstance().getUserSession().getUserId());

            jsonObjParams.put(LOCATION_KEY, InAppConfigurationManager.getInstance().getLocale());

        } catch (final JSONException e) {
            // JSON failures are turned into an unchecked InAppRuntimeException, so the method
            // needs no throws clause.
            throw new InAppRuntimeException(e);
        }

        AbstractRequest.Builder builder = new AbstractRequest.Builder(getReserveApiUri())
                .method(HttpMethod.POST)
                .enableJsonBody(true)
                .params(jsonObjParams);

        RequestRunner<JSONObject> runner = new JSONRequestRunner(builder);
        runner.call(new InAppResponseListener(aCallback));

    }

    /**
     * 마켓별 차이점 없음. => final.
     *
     * @param aCallback the a callback
     */
    public final void queryIncompletedPurchases(final InAppCallback<JsonElement> aCallback) {

        // Sends only app, channel and user, so the server can return this user's purchases that
        // have not completed.
        JSONObject jsonObjParams;
        try {

            jsonObjParams = new JSONObject();
            jsonObjParams.put(APP_SEQ_KEY, InAppConfigurationManager.getInstance().getAppId());
            jsonObjParams.put(USER_CHANNEL_KEY, InAppConfigurationManager.getInstance().getUserSession().getUserChannel());
            jsonObjParams.put(USER_KEY, InAppConfigurationManager.getInstance().getUserSession().getUserId());

        } catch (final JSONException e) {
            throw new InAppRuntimeException(e);
        }

        AbstractRequest.Builder builder = new AbstractRequest.Builder(getQueryPurchasesApiUri())
                .method(HttpMethod.POST)
                .enableJsonBody(true)
                .params(jsonObjParams);

        RequestRunner<JSONObject> runner = new JSONRequestRunner(builder);
        runner.call(new InAppResponseListener(aCallback));

    }

    /**
     * 마켓별 차이점 없음. => final.
     *
     * @param aCallback the a callback
     */
    public final void queryItems(final InAppCallback<JsonElement> aCallback) {

        // A GET with no body parameters; the app id travels in the path.
        AbstractRequest.Builder builder = new AbstractRequest.Builder(getQueryItemsApiUri())
                .method(HttpMethod.GET)
                .enableJsonBody(true);

        RequestRunner<JSONObject> runner = new JSONRequestRunner(builder);
        runner.call(new InAppResponseListener(aCallback));

    }

    /**
     * 마켓별 차이점 없음. => final.
     *
     * @param aCallback the a callback
     */
    public final void queryTCConsoleItems(final InAppCallback<JsonElement> aCallback) {

        // Same endpoint as queryItems, with isAllItem=true added as a request parameter.
        AbstractRequest.Builder builder = new AbstractRequest.Builder(getQueryItemsApiUri())
                .method(HttpMethod.GET)
                .enableJsonBody(true)
                .addParameter("isAllItem", true);

        RequestRunner<JSONObject> runner = new JSONRequestRunner(builder);
        runner.call(new InAppResponseListener(aCallback));

    }

    /** The app seq key. */
    public static final String APP_SEQ_KEY = "appSeq";

    /** The item seq key. */
    public static final String ITEM_SEQ_KEY = "itemSeq";

    /** The currency key. */
    public static final String CURRENCY_KEY = "currency";

    /** The price key. */
    public static final String PRICE_KEY = "price";

    /** The user channel key. */
    public static final String USER_CHANNEL_KEY = "userChannel";

    /** The verify type key. */
    public static final String VERIFY_TYPE_KEY = "verifyType";

    /** The user key. */
    public static final String USER_KEY = "userKey";

    /** The location key. */
    public static final String LOCATION_KEY = "location";

    /** The receipt key. */
    public static final String RECEIPT_KEY = "receipt";

    /** The payment sequence key. */
    public static final String PAYMENT_SEQ_KEY = "paymentSeq";

    /** The signature key. */
    public static final String SIGNATURE_KEY = "signature";

    /** The response code key. */
    public static final String RESPONSE_CODE_KEY = "code";

    /** The response result key. */
    public static final String RESPONSE_RESULT_KEY = "result";

    public static final String RESPONSE_MESSAGE = "message";

    /**
     * InAppResponseListener treats any code other than 0 in a reply as a failure.
     */
    public static final int DEFAULT_SUCCESS_CODE = 0;

    /**
     * InAppResponseListener also uses this as the marker that no server code has been recorded,
     * which selects the unknown-error result.
     */
    public static final int DEFAULT_FAILED_CODE = -1;

    public static final String MARKET_APP_KEY = "marketAppId";

    public static final String MARKET_ITEM_KEY = "marketItemId";

    /**
     * Reservation sends the user id under this key as well as under USER_KEY.
     */
    public static final String BILLING_ID_KEY = "billingUserId";

}
