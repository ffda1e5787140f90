/*
 * Gets the package name and the receipt of each purchase.
 */
package com.pridalio.android.gamebase.purchaseanalytics.listener;

import android.support.annotation.NonNull;

import com.pridalio.android.gamebase.base.purchase.PurchasableReceipt;

/**
 * Told of each completed purchase.
 */
public interface PurchaseCompleteListener {
    void onPurchase(@NonNull String packageName, @NonNull PurchasableReceipt payload);
}
