/*
 * Declares the purchase calls a market offers, each taking the current activity and reporting
 * through an INECallback, plus lifecycle hooks the hosting activity passes on, including
 * onActivityResult for results of screens the market starts.
 */
package com.milevo.mobill.api.core;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.JsonElement;
import com.milevo.common.INECallback;

/**
 * The purchase API and the activity lifecycle a market follows.
 */
public interface IPurchase {

    void requestPurchase(Activity activity, INEItem item, INECallback callback);

    void queryIncompletePurchases(Activity activity, INECallback callback);

    void queryItems(Activity activity, INECallback callback);

    void queryTCConsoleItems(Activity activity, INECallback callback);

    void processesIncompletePurchases(Activity activity, INECallback callback, JsonElement itemsToProcessJson);

    void onResume();

    void onRestart();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onDestroy();
}
