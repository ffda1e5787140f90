package com.pridalio.android.iap;

/**
 * One purchasable item: the IAP server's item joined with the store's price. itemSeq and price
 * are decimal strings, currency is an ISO 4217 code.
 */
public class ProductItem {

    // Instance variables
    private final String mItemSeq;
    private final String mItemName;
    private final String mMarketItemId;
    private final String mPrice;
    private final String mCurrency;

    public ProductItem(String itemSeq, String itemName, String marketItemId, String price, String currency) {
        mItemSeq        = itemSeq;
        mItemName       = itemName;
        mMarketItemId   = marketItemId;
        mPrice          = price;
        mCurrency       = currency;
    }

    public String getItemSeq() {
        return mItemSeq;
    }

    public String getItemName() {
        return mItemName;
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
}
