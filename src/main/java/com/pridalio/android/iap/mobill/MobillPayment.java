package com.pridalio.android.iap.mobill;

import org.json.JSONObject;

/**
 * One payment the IAP server holds for the user and that was not consumed. itemSeq and price are
 * decimal strings.
 */
public class MobillPayment {

    // Instance variables
    private final String mPaymentSeq;
    private final String mItemSeq;
    private final String mPrice;
    private final String mCurrency;
    private final String mPurchaseToken;

    MobillPayment(JSONObject json) {
        mPaymentSeq     = MobillClient.optString(json, "paymentSeq");
        mItemSeq        = MobillClient.optString(json, "itemSeq");
        mPrice          = MobillClient.optString(json, "price");
        mCurrency       = MobillClient.optString(json, "currency");
        mPurchaseToken  = MobillClient.optString(json, "purchaseToken");
    }

    public String getPaymentSeq() {
        return mPaymentSeq;
    }

    public String getItemSeq() {
        return mItemSeq;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getCurrency() {
        return mCurrency;
    }

    public String getPurchaseToken() {
        return mPurchaseToken;
    }
}
