package com.pridalio.android.gamebase.base.network;

import com.pridalio.android.gamebase.base.GamebaseException;

public interface ConnectionCallback {
    /**
     * The exception is non-null when the connection failed.
     */
    void onResult(ConnectionResult result, GamebaseException exception);
}
