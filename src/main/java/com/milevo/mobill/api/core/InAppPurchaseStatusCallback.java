/*
 * Receives a market's progress reports; the needs methods match InAppPurchaseHandler's steps with
 * the same Payload and varargs, and needsDeletePurchaseLog names a purchase log entry by its
 * paymentSeq.
 */
package com.milevo.mobill.api.core;

import com.milevo.mobill.api.model.Payload;

/**
 * Steps of a purchase, reported by a market to InternalInAppPurchase.
 */
public interface InAppPurchaseStatusCallback {

    void onInitializeInappHelper();

    void needsLaunchPurchaseFlow(Payload payload);

    void needsVerificationSignature(Payload payload, Object... params);

    void needsConsumePurchase(Payload payload, Object... params);

    void needsVerificationReceipt(Payload payload, Object... params);

    void needsDeletePurchaseLog(String paymentSeq);
}
