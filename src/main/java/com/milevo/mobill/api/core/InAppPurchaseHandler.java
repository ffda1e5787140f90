/*
 * Declares the market-side purchase steps; all but setup and inventory take the purchase's
 * Payload, and three also take untyped varargs.
 */
package com.milevo.mobill.api.core;

import com.milevo.mobill.api.model.Payload;

/**
 * The purchase steps each market implements.
 */
public interface InAppPurchaseHandler {

    void initializeInappHelper();

    void queryInventory();

    void launchPurchaseFlow(Payload payload);

    void verifySignature(Payload payload, Object... params);

    void consumePurchase(Payload payload, Object... params);

    void verifyReceipt(Payload payload, Object... params);
}
