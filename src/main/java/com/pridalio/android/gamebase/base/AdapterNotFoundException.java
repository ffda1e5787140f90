package com.pridalio.android.gamebase.base;

/**
 * Thrown when an optional adapter (e.g. an IdP) is not in the app.
 */
public class AdapterNotFoundException extends Exception {
    public AdapterNotFoundException(String message) {
        super(message);
    }
}
