package com.pridalio.android.gamebase.base.auth;

import android.app.Activity;

import com.pridalio.android.gamebase.GamebaseCallback;

/**
 * A sign-in provider (IdP) adapter. After a successful login it gives the provider's access
 * token, the user id the provider knows the user by, and the user's profile.
 */
public interface Authenticatable {
    void login(Activity activity, AuthProviderConfiguration configuration, GamebaseCallback callback);

    void logout(Activity activity, GamebaseCallback callback);

    void withdraw(Activity activity, GamebaseCallback callback);

    String getAccessToken();

    String getUserId();

    AuthProviderProfile getProfile();
}
