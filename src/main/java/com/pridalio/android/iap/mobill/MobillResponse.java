package com.pridalio.android.iap.mobill;

import android.support.annotation.Nullable;

/**
 * An IAP server answer: the envelope's code, message and result, or a transport failure.
 */
public class MobillResponse {

    /**
     * Code of an answer that never came or could not be read.
     */
    static final int CODE_TRANSPORT_ERROR = -1;

    // Instance variables
    private final int    mCode;
    private final String mMessage;
    private final Object mResult;

    MobillResponse(int code, String message, @Nullable Object result) {
        mCode    = code;
        mMessage = message;
        mResult  = result;
    }

    /**
     * True for a transport failure or a server code other than 0.
     */
    public boolean isError() {
        return mCode != 0;
    }

    public String getMessage() {
        return mMessage;
    }

    /**
     * The envelope's result: a JSONObject, a JSONArray or null.
     */
    @Nullable
    public Object getResult() {
        return mResult;
    }
}
