package com.pridalio.android.gamebase.base.network;

import com.pridalio.android.gamebase.network.Request;

/**
 * A request whose answer is handed back whole as a GamebaseResponse.
 */
public abstract class GamebaseRequest extends Request {
    protected GamebaseRequest(String apiId) {
        super(apiId);
    }
}
