package com.milevo.mobill.api.core;

import android.app.Activity;

import com.milevo.common.INECallback;

import org.json.JSONArray;

/**
 * Market lookups used by the API calls.
 */
public interface InAppPurchaseAPIHandler {

    void queryItemDetails(Activity activity, JSONArray items, INECallback callback);
}
