/*
 * Wraps one store purchase: the constructor parses the purchase JSON once for product id,
 * developer payload and token, and keeps the raw JSON string and the signature exactly as given,
 * so getOriginalJson and getSignature return them unchanged.
 */
package com.milevo.mobill.api.google.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A store purchase: the store's purchase data (the receipt) and its signature.
 */
public class Purchase {

    private final String itemType;

    private final String originalJson;

    private final String signature;

    private final String sku;

    private final String developerPayload;

    private final String purchaseToken;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        this.itemType = itemType;
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        // optString gives an empty string, not null, for a missing key, so getSku,
        // getDeveloperPayload and getToken return "" when the field is absent.
        sku = json.optString("productId");
        developerPayload = json.optString("developerPayload");
        purchaseToken = json.optString("purchaseToken");
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getToken() {
        return purchaseToken;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + itemType + "):" + originalJson;
    }
}
