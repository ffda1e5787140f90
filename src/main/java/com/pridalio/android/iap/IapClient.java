package com.pridalio.android.iap;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

/**
 * The client for the store's billing service and the IAP server. Every callback runs on the main
 * thread. After release() the client connects again when it is next used.
 */
public interface IapClient {

    /**
     * Connects to the store. The result is success, INAPP_ONESTORE_NEED_UPDATE or
     * INAPP_ONESTORE_NEED_LOGIN.
     */
    void init(@NonNull InitCallback callback);

    /**
     * Runs the store's login.
     */
    void login(@NonNull Activity activity, @NonNull ErrorCallback callback);

    /**
     * The app's items from the IAP server with the store's prices. Items the store does not sell
     * are left out.
     */
    void requestItems(@NonNull ItemsCallback callback);

    /**
     * Reserves the payment on the IAP server, buys it in the store, has the server verify it, and
     * consumes it in the store.
     */
    void requestPurchase(@NonNull Activity activity, @NonNull String productSeq, @NonNull String userId,
                         int requestCode, @NonNull PurchaseCallback callback);

    /**
     * Verifies and consumes the store purchases that were paid but never consumed.
     */
    void requestIncompletePurchases(@NonNull String userId, @NonNull IncompletePurchasesCallback callback);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * Disconnects from the store. Calling it again does nothing.
     */
    void release();

    interface InitCallback {
        void onResult(@NonNull ErrorInfo result);
    }

    interface ErrorCallback {
        void onResult(@NonNull ErrorInfo result);
    }

    interface ItemsCallback {
        void onResult(@NonNull ErrorInfo result, @Nullable List<ProductItem> resultList);
    }

    interface PurchaseCallback {
        void onResult(@NonNull ErrorInfo result, @Nullable PaymentInfo paymentInfo);
    }

    interface IncompletePurchasesCallback {
        void onResult(@NonNull ErrorInfo result, @Nullable List<PurchaseResult> resultList);
    }
}
