package com.android.vending.billing;

/** Test-only switch of the billing stand-in. */
public final class PaidStore {
    public static void set(boolean paid) {
        InAppBillingService.paid = paid;
    }
}
