package com.pridalio.android.gamebase.unityplugin.communicator.message;

import com.google.gson.Gson;
import com.pridalio.android.gamebase.base.GamebaseException;

/**
 * A reply or event sent to Unity as one JSON text: scheme, handle, the error (domain, code,
 * message) or none, jsonData and extraData. Null members are left out of the text.
 */
public class NativeMessage {
    /**
     * The error as Unity reads it.
     */
    static class Error {
        String domain;
        int code;
        String message;

        Error(GamebaseException exception) {
            domain = exception.getDomain();
            code = exception.getCode();
            message = exception.getMessage();
        }
    }

    private String scheme;
    private int handle;
    private Error error;
    private String jsonData;
    private String extraData;

    public NativeMessage(String scheme, int handle, GamebaseException error, String jsonData, String extraData) {
        this.scheme = scheme;
        this.handle = handle;
        this.error = error == null ? null : new Error(error);
        this.jsonData = jsonData;
        this.extraData = extraData;
    }

    public String toJsonString() {
        return new Gson().toJson(this);
    }

    @Override
    public String toString() {
        return toJsonString();
    }
}
