package com.pridalio.android.iap;

import com.pridalio.android.iap.legacy.IapLegacyAdapter;

/**
 * The IAP SDK's public entry.
 */
public final class InAppPurchases {

    private static final String SDK_VERSION = "1.0.0";

    /**
     * The purchase API. The field is named like its type, so InAppPurchases.InAppPurchase.x(...)
     * reads as a call on the API.
     */
    public static final InAppPurchase InAppPurchase = new IapLegacyAdapter();

    private InAppPurchases() {
    }

    public static String getSdkVersion() {
        return SDK_VERSION;
    }
}
