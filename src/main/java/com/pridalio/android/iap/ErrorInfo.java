package com.pridalio.android.iap;

/**
 * The result of an IapClient step: code 0 is success, any other code is an error whose code is
 * an InAppExceptionType error code.
 */
public class ErrorInfo {

    // Instance variables
    private final int    mCode;
    private final String mMessage;

    public ErrorInfo(int code, String message) {
        mCode    = code;
        mMessage = message;
    }

    public boolean isSuccess() {
        return mCode == 0;
    }

    public boolean isError() {
        return !isSuccess();
    }

    public int getCode() {
        return mCode;
    }

    /**
     * Same as getCode(); both forms are called.
     */
    public int getErrorCode() {
        return mCode;
    }

    public String getMessage() {
        return mMessage;
    }
}
