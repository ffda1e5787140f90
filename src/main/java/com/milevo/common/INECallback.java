package com.milevo.common;

/**
 * Result callback of the library's public API.
 */
public interface INECallback {

    void onCallback(INEResult result, Object callbackData);
}
