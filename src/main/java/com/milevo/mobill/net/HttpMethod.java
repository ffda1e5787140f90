package com.milevo.mobill.net;

/**
 * HTTP methods used by the IAP requests and the IAP logger.
 */
public enum HttpMethod {
    GET,
    POST
}
