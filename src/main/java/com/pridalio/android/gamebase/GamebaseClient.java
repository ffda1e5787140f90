package com.pridalio.android.gamebase;

import com.pridalio.android.gamebase.base.network.GamebaseRequest;
import com.pridalio.android.gamebase.network.ResponseCallback;

/**
 * Sends a request over the platform-server connection and hands back the whole answer.
 */
public interface GamebaseClient {
    void request(GamebaseRequest request, ResponseCallback callback);
}
