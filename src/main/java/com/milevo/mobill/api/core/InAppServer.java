package com.milevo.mobill.api.core;

/**
 * IAP server phase. The order matters: isRelease() is true for BETA and every later constant.
 */
public enum InAppServer {
    ALPHA,
    BETA,
    REAL
}
