/*
 * Receives a GamebaseRequest together with its response and an exception.
 */
package com.pridalio.android.gamebase.network;

import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.base.network.GamebaseRequest;

public interface ResponseCallback {
    void onResponse(GamebaseRequest request, GamebaseResponse response, GamebaseException exception);
}
