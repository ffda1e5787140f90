/*
 * Stand-in for the Google Play in-app billing service (version 3 calls) that IabHelper binds to.
 * In-process: a product catalogue with prices, the owned (unconsumed) purchases, buy and consume.
 *
 * A purchase is NOT paid: getBuyIntent answers RESULT_ERROR and nothing is bought. Only test code
 * (src/test) may switch the store to paid; then getBuyIntent records an owned purchase signed with
 * standin.store.StoreSignature and answers with a buy intent, whose result the store screen
 * returns to the activity (takeBuyResult holds it for the test that plays that screen).
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import standin.store.StoreSignature;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class InAppBillingService {

    public static final int RESULT_OK = 0;
    public static final int RESULT_ERROR = 6;
    public static final int RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    /** Switched only by test code. */
    static boolean paid;

    private static final InAppBillingService INSTANCE = new InAppBillingService();

    private static final Map<String, JSONObject> products = new LinkedHashMap<>();

    /** Owned purchases by product id: {purchase data, signature}. */
    private static final Map<String, String[]> owned = new LinkedHashMap<>();

    private static Intent buyResult;

    private Context context;

    private InAppBillingService() {
    }

    /** Binds the service, as bindService would. */
    public static InAppBillingService connect(Context context) {
        INSTANCE.context = context.getApplicationContext();
        return INSTANCE;
    }

    /** Adds a product to the store's catalogue. */
    public static synchronized void addProduct(String productId, String price, long priceMicros, String currency) {
        JSONObject json = new JSONObject();
        try {
            json.put("productId", productId);
            json.put("type", "inapp");
            json.put("price", price);
            json.put("price_amount_micros", priceMicros);
            json.put("price_currency_code", currency);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        products.put(productId, json);
    }

    /** Forgets catalogue and purchases. */
    public static synchronized void reset() {
        products.clear();
        owned.clear();
        buyResult = null;
    }

    /** The result the store screen returns for the last paid buy intent, once. */
    public static synchronized Intent takeBuyResult() {
        Intent result = buyResult;
        buyResult = null;
        return result;
    }

    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return RESULT_OK;
    }

    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (skus != null) {
            for (String sku : skus) {
                JSONObject product = products.get(sku);
                if (product != null) {
                    details.add(product.toString());
                }
            }
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", RESULT_OK);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle bundle = new Bundle();
        if (owned.containsKey(sku)) {
            bundle.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
            return bundle;
        }
        if (!paid || !products.containsKey(sku)) {
            bundle.putInt("RESPONSE_CODE", RESULT_ERROR);
            return bundle;
        }
        JSONObject purchase = new JSONObject();
        try {
            purchase.put("orderId", "GPA." + UUID.randomUUID());
            purchase.put("packageName", packageName);
            purchase.put("productId", sku);
            purchase.put("purchaseTime", System.currentTimeMillis());
            purchase.put("purchaseState", 0);
            purchase.put("developerPayload", developerPayload);
            purchase.put("purchaseToken", UUID.randomUUID().toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        String data = purchase.toString();
        String signature = StoreSignature.sign(data);
        owned.put(sku, new String[] {data, signature});

        buyResult = new Intent();
        buyResult.putExtra("RESPONSE_CODE", RESULT_OK);
        buyResult.putExtra("INAPP_PURCHASE_DATA", data);
        buyResult.putExtra("INAPP_DATA_SIGNATURE", signature);

        bundle.putInt("RESPONSE_CODE", RESULT_OK);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, new Intent(Intent.ACTION_VIEW), PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> items = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (Map.Entry<String, String[]> entry : owned.entrySet()) {
            items.add(entry.getKey());
            data.add(entry.getValue()[0]);
            signatures.add(entry.getValue()[1]);
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", RESULT_OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, String[]> entry : owned.entrySet()) {
            try {
                if (new JSONObject(entry.getValue()[0]).optString("purchaseToken").equals(purchaseToken)) {
                    owned.remove(entry.getKey());
                    return RESULT_OK;
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return RESULT_ITEM_NOT_OWNED;
    }
}
