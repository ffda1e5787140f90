package com.pridalio.android.gamebase.auth;

import com.pridalio.android.gamebase.base.GamebaseError;
import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.network.GamebaseResponse;

/**
 * Turns a failed server answer into a GamebaseException: the header's result code (999 when the
 * server gave none) and its message, with the error data appended as JSON when there is any.
 */
public final class ServerErrorParser {
    private ServerErrorParser() {
    }

    public static GamebaseException toGamebaseException(String domain, String apiName, GamebaseResponse response) {
        int code = response.getResultCode();
        if (code == 0) {
            code = GamebaseError.UNKNOWN_ERROR;
        }

        String message = apiName + ": " + response.getResultMessage();
        if (response.getErrorData() != null) {
            message += " " + response.getErrorData();
        }

        return new GamebaseException(domain, code, message);
    }
}
