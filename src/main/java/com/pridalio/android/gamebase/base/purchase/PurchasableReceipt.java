package com.pridalio.android.gamebase.base.purchase;

/**
 * A completed purchase as reported to analytics.
 */
public class PurchasableReceipt {
    public long paymentSeq;
    public long itemSeq;
    public String marketItemId;
    public float price;
    public String currency;
    public String purchaseToken;
}
