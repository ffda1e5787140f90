/*
 * Parses one product's details JSON in the constructor and keeps the product id, formatted price,
 * micro-unit price and currency code.
 */
package com.milevo.mobill.api.google.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store details of one product.
 */
public class SkuDetails {

    private final String sku;

    private final String price;

    private final long priceMicros;

    private final String currency;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject json = new JSONObject(jsonSkuDetails);
        sku = json.optString("productId");
        price = json.optString("price");
        // optLong gives 0 when the key is missing; micro units are the price times 1,000,000, so
        // 0.99 becomes 990000.
        priceMicros = json.optLong("price_amount_micros");
        // Empty string when absent, as with the other optString fields.
        currency = json.optString("price_currency_code");
    }

    public String getSku() {
        return sku;
    }

    /** The formatted price, e.g. "$0.99". */
    public String getPrice() {
        return price;
    }

    public long getPriceMicros() {
        return priceMicros;
    }

    /** ISO 4217 currency code. */
    public String getCurrency() {
        return currency;
    }

    @Override
    public String toString() {
        return "SkuDetails{sku=" + sku + ", price=" + price + ", priceMicros=" + priceMicros + ", currency=" + currency + "}";
    }
}
