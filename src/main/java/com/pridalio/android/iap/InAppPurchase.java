/*
 * Declares the purchase API that InAppPurchases exposes: purchases, purchase and item queries, the
 * incomplete-purchase run, and setters that register the user, app, market and server phase. Each
 * query takes an Activity and reports through a callback that receives a JSON result together with
 * an InAppPurchaseException.
 */
package com.pridalio.android.iap;

import android.app.Activity;

import com.milevo.mobill.api.core.InAppServer;
import com.pridalio.android.iap.exception.InAppPurchaseException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The IAP SDK's purchase API. Each callback gets a (JSON, exception) pair.
 */
public interface InAppPurchase {

    /**
     * This overload also takes extraData and a price; the three-argument form below omits both.
     */
    void requestPurchase(Activity activity, long itemSeq, String extraData, float price, PurchaseCallback callback);

    void requestPurchase(Activity activity, long itemSeq, PurchaseCallback callback);

    void queryPurchases(Activity activity, PurchaseListCallback callback);

    void queryItems(Activity activity, ItemListCallback callback);

    void queryTCConsoleItems(Activity activity, ItemListCallback callback);

    void processesIncompletePurchases(Activity activity, IncompletePurchasesCallback callback);

    void setDebugMode(boolean isDebugMode);

    void registerUserId(String userId);

    void registerAppId(long appId);

    void registerMarketId(String marketId);

    void registerServerPhase(InAppServer serverPhase);

    interface PurchaseCallback {
        void onCallback(JSONObject result, InAppPurchaseException e);
    }

    interface PurchaseListCallback {
        void onCallback(JSONArray result, InAppPurchaseException e);
    }

    interface ItemListCallback {
        void onCallback(JSONArray result, InAppPurchaseException e);
    }

    interface IncompletePurchasesCallback {
        void onCallback(JSONObject result, InAppPurchaseException e);
    }
}
