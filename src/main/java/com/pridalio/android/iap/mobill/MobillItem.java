/*
 * Holds one entry of the IAP server's item list, parsed from its JSON object by the
 * package-private constructor; every field is final and the getters only return it, so an item is
 * fixed once built.
 */
package com.pridalio.android.iap.mobill;

import org.json.JSONObject;

/**
 * One item of the IAP server's item list.
 */
public class MobillItem {

    // Instance variables
    private final long   mItemSeq;
    private final String mItemName;
    private final String mMarketId;
    private final String mMarketItemId;
    private final String mUsingStatus;
    private final String mRegYmdt;
    private final String mAppName;

    MobillItem(JSONObject json) {
        // JSONObject.optLong yields 0 when itemSeq is absent or not numeric, so a malformed entry
        // still builds with sequence 0 instead of throwing.
        mItemSeq        = json.optLong("itemSeq");
        mItemName       = MobillClient.optString(json, "itemName");
        mMarketId       = MobillClient.optString(json, "marketId");
        mMarketItemId   = MobillClient.optString(json, "marketItemId");
        mUsingStatus    = MobillClient.optString(json, "usingStatus");
        mRegYmdt        = MobillClient.optString(json, "regYmdt");
        mAppName        = MobillClient.optString(json, "appName");
    }

    public long getItemSeq() {
        return mItemSeq;
    }

    public String getItemName() {
        return mItemName;
    }

    public String getMarketId() {
        return mMarketId;
    }

    public String getMarketItemId() {
        return mMarketItemId;
    }

    public String getUsingStatus() {
        return mUsingStatus;
    }

    public String getRegYmdt() {
        return mRegYmdt;
    }

    public String getAppName() {
        return mAppName;
    }
}
