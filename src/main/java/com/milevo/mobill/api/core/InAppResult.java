package com.milevo.mobill.api.core;

import com.milevo.common.INEResult;

/**
 * Result handed to callbacks: success flag, error code (0 on success), message and, for server
 * answers, the server's own code.
 */
public class InAppResult implements INEResult {

    private final boolean success;

    private final int errorCode;

    private final String message;

    private int sourceErrorCode;

    /**
     * A failure.
     */
    public InAppResult(int errorCode, String message) {
        this(false, errorCode, message);
    }

    public InAppResult(boolean success, int errorCode, String message) {
        this.success = success;
        this.errorCode = errorCode;
        this.message = message;
    }

    @Override
    public boolean isSuccess() {
        return success;
    }

    public void setSourceErrorCode(int sourceErrorCode) {
        this.sourceErrorCode = sourceErrorCode;
    }

    @Override
    public String toString() {
        return "InAppResult{isSuccess=" + success + ", errorCode=" + errorCode + ", sourceErrorCode=" + sourceErrorCode
                + ", message=" + message + "}";
    }
}
