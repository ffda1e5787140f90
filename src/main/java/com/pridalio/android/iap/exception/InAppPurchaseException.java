package com.pridalio.android.iap.exception;

/**
 * The error handed to InAppPurchase callbacks, carrying an InAppExceptionType error code.
 */
public class InAppPurchaseException extends Exception {

    private final int errorCode;

    public InAppPurchaseException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
