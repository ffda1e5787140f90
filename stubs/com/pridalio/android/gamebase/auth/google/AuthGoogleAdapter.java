// Stand-in for the Google sign-in provider (its SDK and its servers) behind the SDK's IdP adapter
// for provider "google" (the real ones are outside services). It signs in without a screen as the
// account set with setAccount, gives out access tokens and checks them for the platform-server
// stand-in.
package com.pridalio.android.gamebase.auth.google;

import android.app.Activity;

import com.pridalio.android.gamebase.GamebaseCallback;
import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.base.auth.AuthProviderConfiguration;
import com.pridalio.android.gamebase.base.auth.AuthProviderProfile;
import com.pridalio.android.gamebase.base.auth.Authenticatable;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class AuthGoogleAdapter implements Authenticatable {
    private static final String DOMAIN = "com.pridalio.android.gamebase.auth.google.AuthGoogleAdapter";

    private static volatile String accountId = "g-1001";
    private static volatile String accountName = "Player One";
    /** The tokens given out and not revoked: token to account id. */
    private static final Map<String, String> tokens = new ConcurrentHashMap<>();
    private static final Map<String, String> names = new ConcurrentHashMap<>();

    private String accessToken;
    private String userId;
    private AuthProviderProfile profile;

    /** Stand-in setting: the account the provider signs in as from now on. */
    public static void setAccount(String id, String name) {
        accountId = id;
        accountName = name;
    }

    /** Signs the current account in and gives its new access token (as the provider's own SDK does). */
    public static String issueToken() {
        String token = "ya." + UUID.randomUUID();
        tokens.put(token, accountId);
        names.put(accountId, accountName);
        return token;
    }

    /** The credential info a game hands in after signing in with the provider's own SDK. */
    public static Map<String, Object> credentialInfo() {
        Map<String, Object> credentials = new HashMap<>();
        credentials.put("providerName", "google");
        credentials.put("accessToken", issueToken());
        return credentials;
    }

    /** The provider's token check: the account id the token belongs to, or null. */
    public static String verify(String token) {
        return token == null ? null : tokens.get(token);
    }

    @Override
    public void login(Activity activity, AuthProviderConfiguration configuration, GamebaseCallback callback) {
        // The provider accepts only an app registered in its console.
        if (configuration.getClientId() == null) {
            callback.onCallback(new GamebaseException(DOMAIN, 3103, "google: the app has no client id in the IdP console."));
            return;
        }
        accessToken = issueToken();
        userId = tokens.get(accessToken);
        Map<String, Object> data = new HashMap<>();
        data.put("id", userId);
        data.put("name", names.get(userId));
        data.put("email", userId + "@example.com");
        profile = new AuthGoogleProfile(data);
        callback.onCallback(null);
    }

    @Override
    public void logout(Activity activity, GamebaseCallback callback) {
        if (accessToken != null) {
            tokens.remove(accessToken);
        }
        accessToken = null;
        userId = null;
        profile = null;
        if (callback != null) {
            callback.onCallback(null);
        }
    }

    @Override
    public void withdraw(Activity activity, GamebaseCallback callback) {
        logout(activity, callback);
    }

    @Override
    public String getAccessToken() {
        return accessToken;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    @Override
    public AuthProviderProfile getProfile() {
        return profile;
    }
}
