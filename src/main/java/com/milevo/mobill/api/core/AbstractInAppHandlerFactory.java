package com.milevo.mobill.api.core;

/**
 * A market's factory. Each market has one public subclass with a public static getInstance(),
 * named by InAppMarket.getClassName().
 */
public abstract class AbstractInAppHandlerFactory {

    public abstract AbstractInAppPurchase createInstance();
}
