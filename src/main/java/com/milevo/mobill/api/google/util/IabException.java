package com.milevo.mobill.api.google.util;

/**
 * A billing call that failed, with its billing response code.
 */
public class IabException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int response;

    public IabException(int response, String message) {
        super(message + " (response: " + response + ")");
        this.response = response;
    }

    public int getResponse() {
        return response;
    }
}
