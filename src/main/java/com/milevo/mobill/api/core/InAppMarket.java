package com.milevo.mobill.api.core;

/**
 * Markets: the market id is the constant name, and the class name is the market's factory,
 * loaded by InAppFactoryManager.
 */
public enum InAppMarket {
    GG("com.milevo.mobill.api.google.GoogleInAppHandlerFactory"),
    LOCAL("com.milevo.mobill.api.local.LocalInAppHandlerFactory");

    private final String className;

    InAppMarket(String className) {
        this.className = className;
    }

    public String getMarketId() {
        return name();
    }

    public String getClassName() {
        return className;
    }
}
