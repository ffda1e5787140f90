package com.pridalio.android.gamebase.auth.listener;

import com.pridalio.android.gamebase.auth.data.AuthToken;

/**
 * Told of each new login token.
 */
public interface AuthTokenListener {
    void updateAuthToken(AuthToken authToken, String gamebaseToken);
}
