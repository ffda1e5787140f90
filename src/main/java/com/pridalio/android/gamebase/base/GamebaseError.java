/*
 * Maps each error code to a fixed English message and wraps both in a GamebaseException with the
 * caller's domain. Every factory fetches its text through getMessage. The append variants add
 * caller detail after a space, and the cause variants attach a Throwable. Codes without a case
 * still get a message that shows the number.
 */
package com.pridalio.android.gamebase.base;

import android.support.annotation.Nullable;

/**
 * Builds GamebaseExceptions with the message of their code.
 */
public final class GamebaseError {
    public static final int NOT_INITIALIZED = 1;
    public static final int NOT_LOGGED_IN = 2;
    public static final int INVALID_PARAMETER = 3;
    public static final int INVALID_JSON_FORMAT = 4;
    public static final int AUTH_IDP_ADAPTER_NOT_FOUND = 10;
    public static final int SOCKET_ERROR = 110;
    public static final int SOCKET_RESPONSE_TIMEOUT = 101;
    /**
     * WebViewLauncher.onClosed reports this code when the user closes a web view.
     */
    public static final int WEBVIEW_CLOSED_BY_USER = 31;
    public static final int NOT_ACTIVATED = 32;
    public static final int LAUNCHING_NOT_PLAYABLE = 3701;
    public static final int UI_CONTACT_FAIL_INVALID_URL = 7001;
    /**
     * ServerErrorParser falls back to this code when a server answer carries result code 0.
     */
    public static final int UNKNOWN_ERROR = 999;

    private GamebaseError() {
    }

    /**
     * Any code without a case gets the default text, so getMessage(42) returns "Unknown
     * error(42).".
     */
    public static String getMessage(int code) {
        switch (code) {
            case NOT_INITIALIZED:
                return "Gamebase is not initialized.";
            case NOT_LOGGED_IN:
                return "Not logged in.";
            case INVALID_PARAMETER:
                return "Invalid parameter.";
            case INVALID_JSON_FORMAT:
                return "Invalid JSON format or unexpected data.";
            case AUTH_IDP_ADAPTER_NOT_FOUND:
                return "The IdP adapter was not found.";
            case SOCKET_ERROR:
                return "Socket error: not connected to the server.";
            case SOCKET_RESPONSE_TIMEOUT:
                return "The server did not answer in time.";
            case WEBVIEW_CLOSED_BY_USER:
                return "The web view was closed by the user.";
            case NOT_ACTIVATED:
                return "The SDK is not activated.";
            case LAUNCHING_NOT_PLAYABLE:
                return "The launching status is not playable.";
            case UI_CONTACT_FAIL_INVALID_URL:
                return "The customer service URL is missing.";
            default:
                return "Unknown error(" + code + ").";
        }
    }

    public static GamebaseException newError(String domain, int code) {
        return new GamebaseException(domain, code, getMessage(code));
    }

    /**
     * The cause may be null and is passed to the exception as it is.
     */
    public static GamebaseException newError(String domain, int code, @Nullable Throwable cause) {
        return new GamebaseException(domain, code, getMessage(code), cause);
    }

    public static GamebaseException newErrorWithAppendMessage(String domain, int code, String appendMessage) {
        return newErrorWithAppendMessage(domain, code, appendMessage, null);
    }

    /**
     * The message is the code's message, a space, then the detail, so code 3 with "userId" gives
     * "Invalid parameter. userId".
     */
    public static GamebaseException newErrorWithAppendMessage(String domain, int code, String appendMessage,
            @Nullable Throwable cause) {
        return new GamebaseException(domain, code, getMessage(code) + " " + appendMessage, cause);
    }
}
