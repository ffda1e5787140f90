/*
 * Provides the handler factory for the local test market as one shared instance, and builds
 * purchases that send their server requests through LocalInAppRequester.
 */
package com.milevo.mobill.api.local;

import com.milevo.mobill.api.core.AbstractInAppHandlerFactory;
import com.milevo.mobill.api.core.AbstractInAppPurchase;

/**
 * Factory of the local test market, named by InAppMarket.LOCAL.
 */
public class LocalInAppHandlerFactory extends AbstractInAppHandlerFactory {

    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    private static final LocalInAppHandlerFactory INSTANCE = new LocalInAppHandlerFactory();

    public static LocalInAppHandlerFactory getInstance() {
        return INSTANCE;
    }

    @Override
    public AbstractInAppPurchase createInstance() {
        // Each purchase gets its own requester instance; no requester is shared between purchases.
        return new LocalInAppPurchase(new LocalInAppRequester());
    }
}
