/*
 * The receipt and the user data go through Gson to JSON text and then through JsonUtil.toMap into
 * plain maps, which put turns back into JSON objects in the body.
 */
package com.pridalio.android.gamebase.purchaseanalytics.request;

import com.google.gson.Gson;
import com.pridalio.android.gamebase.analytics.data.GameUserData;
import com.pridalio.android.gamebase.analytics.request.AnalyticsClient;
import com.pridalio.android.gamebase.base.JsonUtil;
import com.pridalio.android.gamebase.base.purchase.PurchasableReceipt;
import com.pridalio.android.gamebase.network.Request;

/**
 * Records a completed purchase with the player's data (none when no game user data was set).
 */
public class PurchaseCompleteRequest extends Request {
    public static final String API_ID = "analytics.purchaseComplete";

    public PurchaseCompleteRequest(PurchasableReceipt receipt, GameUserData gameUserData, AnalyticsClient client) {
        super(API_ID);
        // put leaves out a null user id, so the body then has no userId key.
        put("userId", client.getUserId());
        try {
            Gson gson = new Gson();
            // With its default settings Gson omits null fields, so a receipt without a currency
            // has no currency key.
            put("receipt", JsonUtil.toMap(gson.toJson(receipt)));
            if (gameUserData != null) {
                put("userData", JsonUtil.toMap(gson.toJson(gameUserData)));
            }
        } catch (Exception e) {
            // Any Gson or JSON failure makes the constructor throw, so no request is created.
            throw new IllegalArgumentException(e);
        }
    }
}
