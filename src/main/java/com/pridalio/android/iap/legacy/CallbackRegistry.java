package com.pridalio.android.iap.legacy;

import com.pridalio.android.iap.IapClient;

/**
 * Hands the adapter's callbacks to the purchase and login activities. Each register replaces the
 * callback registered before it.
 */
public class CallbackRegistry {

    private static final CallbackRegistry INSTANCE = new CallbackRegistry();

    // Instance variables
    private IapClient.PurchaseCallback mPurchaseCallback;
    private IapClient.ErrorCallback    mErrorCallback;

    private CallbackRegistry() {
    }

    public static CallbackRegistry getInstance() {
        return INSTANCE;
    }

    public void register(IapClient.PurchaseCallback callback) {
        mPurchaseCallback = callback;
    }

    public void register(IapClient.ErrorCallback callback) {
        mErrorCallback = callback;
    }

    public IapClient.PurchaseCallback getPurchaseCallback() {
        return mPurchaseCallback;
    }

    public IapClient.ErrorCallback getErrorCallback() {
        return mErrorCallback;
    }
}
