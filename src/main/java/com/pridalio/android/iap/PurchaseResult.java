package com.pridalio.android.iap;

import android.support.annotation.NonNull;

/**
 * One incomplete purchase after a retry, with its own result.
 */
public class PurchaseResult {

    // Instance variables
    private final ErrorInfo   mError;
    private final PaymentInfo mPaymentInfo;

    public PurchaseResult(@NonNull ErrorInfo error, @NonNull PaymentInfo paymentInfo) {
        mError       = error;
        mPaymentInfo = paymentInfo;
    }

    @NonNull
    public ErrorInfo getError() {
        return mError;
    }

    @NonNull
    public PaymentInfo getPaymentInfo() {
        return mPaymentInfo;
    }
}
