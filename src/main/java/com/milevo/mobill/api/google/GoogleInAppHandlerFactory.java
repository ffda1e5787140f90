/*
 * Holds one eagerly created instance for getInstance and builds, on each createInstance call, a
 * new GoogleInAppPurchase wired to its own new GoogleInAppRequester, so purchase objects share no
 * requester.
 */
package com.milevo.mobill.api.google;

import com.milevo.mobill.api.core.AbstractInAppHandlerFactory;
import com.milevo.mobill.api.core.AbstractInAppPurchase;

/**
 * Factory of the Google Play market, named by InAppMarket.GG.
 */
public class GoogleInAppHandlerFactory extends AbstractInAppHandlerFactory {

    private static final GoogleInAppHandlerFactory INSTANCE = new GoogleInAppHandlerFactory();

    public static GoogleInAppHandlerFactory getInstance() {
        return INSTANCE;
    }

    @Override
    public AbstractInAppPurchase createInstance() {
        return new GoogleInAppPurchase(new GoogleInAppRequester());
    }
}
