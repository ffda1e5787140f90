/*
 * Receives a finished request's type, its response and an error.
 */
package com.pridalio.android.gamebase.network;

import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.base.network.RequestType;

public interface RequestCallback {
    void onComplete(RequestType type, Response response, GamebaseException error);
}
