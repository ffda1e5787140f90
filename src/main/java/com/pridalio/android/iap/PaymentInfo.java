/*
 * Immutable holder for one server-verified payment, built by DefaultIapClient.paymentInfo from the
 * server's JSON, with the store purchase's fields as fallback. Each value is kept exactly as
 * given, including null or empty strings.
 */
package com.pridalio.android.iap;

/**
 * One payment verified by the IAP server. itemSeq and price are decimal strings.
 */
public class PaymentInfo {

    // Instance variables
    private final String mPaymentSeq;
    private final String mItemSeq;
    private final String mMarketItemId;
    private final String mPrice;
    private final String mCurrency;
    /**
     * Comes from the server's answer, or from the store purchase's token when the server leaves
     * that key out.
     */
    private final String mPurchaseToken;

    public PaymentInfo(String paymentSeq, String itemSeq, String marketItemId,
                       String price, String currency, String purchaseToken) {
        mPaymentSeq     = paymentSeq;
        mItemSeq        = itemSeq;
        mMarketItemId   = marketItemId;
        mPrice          = price;
        mCurrency       = currency;
        mPurchaseToken  = purchaseToken;
    }

    public String getPaymentSeq() {
        return mPaymentSeq;
    }

    public String getItemSeq() {
        return mItemSeq;
    }

    public String getMarketItemId() {
        return mMarketItemId;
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
