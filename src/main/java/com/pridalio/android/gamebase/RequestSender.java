package com.pridalio.android.gamebase;

import com.pridalio.android.gamebase.network.Request;
import com.pridalio.android.gamebase.network.RequestCallback;

/**
 * Sends a request over the platform-server connection.
 */
public interface RequestSender {
    void send(Request request, RequestCallback callback);
}
