package com.milevo.common;

/**
 * Result of a library call.
 */
public interface INEResult {

    boolean isSuccess();
}
