/*
 * Holds the status code, message and body of an HTTP response in mutable fields filled in through
 * setters. Success is tested against the code alone.
 */
package com.pridalio.android.iap.http;

import android.support.annotation.Nullable;

/**
 * Default HttpResponse.
 */

public class DefaultHttpResponse implements HttpResponse {

    // Instance variables
    private int    mCode;
    private String mMessage;
    private String mBody;

    @Override
    public int getCode() {
        return mCode;
    }

    @Override
    public void setCode(int code) {
        mCode = code;
    }

    @Override
    @Nullable
    public String getMessage() {
        return mMessage;
    }

    @Override
    public void setMessage(String message) {
        mMessage = message;
    }

    @Override
    public boolean isSuccess() {
        // Only exactly 200 counts as success, so 201 or 204 report false.
        return mCode == 200;
    }

    @Override
    @Nullable
    public String getBody() {
        return mBody;
    }

    @Override
    public void setBody(String body) {
        mBody = body;
    }
}
