/*
 * Drives login, mapping, logout and withdraw against the platform server. Provider names are
 * lower-cased; a non-guest provider first signs in through its adapter, and then an AuthRequest
 * goes through NetworkManager. sendAuthRequest parses the AuthToken. A login passes through
 * onLoggedIn, which stores the token, saves the last provider and token in preferences, notifies
 * listeners and starts SessionManager; a mapping only replaces the token. State is kept in
 * authToken, providerSessions, credentialTokens, the last provider and token, and banInfo.
 * initialize should run before any sign-in so adapters get context and IdP settings, and start
 * restores the values that loginForLastLoggedInProvider needs.
 */
package com.pridalio.android.gamebase;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.pridalio.android.gamebase.auth.ServerErrorParser;
import com.pridalio.android.gamebase.auth.data.AuthToken;
import com.pridalio.android.gamebase.auth.data.BanInfo;
import com.pridalio.android.gamebase.auth.listener.AuthTokenListener;
import com.pridalio.android.gamebase.auth.transfer.TransferAccount;
import com.pridalio.android.gamebase.auth.transfer.TransferAccountImpl;
import com.pridalio.android.gamebase.auth.transfer.data.TransferAccountInfo;
import com.pridalio.android.gamebase.auth.transfer.data.TransferAccountRenewConfiguration;
import com.pridalio.android.gamebase.base.AdapterNotFoundException;
import com.pridalio.android.gamebase.base.DeviceInfo;
import com.pridalio.android.gamebase.base.GamebaseError;
import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.base.PreferencesUtil;
import com.pridalio.android.gamebase.base.Utility;
import com.pridalio.android.gamebase.base.ValueObject;
import com.pridalio.android.gamebase.base.auth.AuthProvider;
import com.pridalio.android.gamebase.base.auth.AuthProviderConfiguration;
import com.pridalio.android.gamebase.base.auth.AuthProviderProfile;
import com.pridalio.android.gamebase.base.auth.Authenticatable;
import com.pridalio.android.gamebase.base.auth.IdpLoginData;
import com.pridalio.android.gamebase.base.auth.ProviderCredentials;
import com.pridalio.android.gamebase.base.log.Logger;
import com.pridalio.android.gamebase.base.network.GamebaseRequest;
import com.pridalio.android.gamebase.base.ui.DisplayLanguage;
import com.pridalio.android.gamebase.launching.data.LaunchingInfo;
import com.pridalio.android.gamebase.network.GamebaseResponse;
import com.pridalio.android.gamebase.network.ResponseCallback;

import org.json.JSONObject;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Signs the user in to the platform server, through a sign-in provider (IdP) adapter, with
 * credentials the game got from a provider itself, as a guest (this device) or again with the
 * last token; keeps the session's token, the providers' sessions and the ban info, and runs
 * mappings, logout, withdraw and the transfer account.
 */
final class AuthManager extends LaunchingInfoObserver {
    /**
     * Log tag for the warnings written here.
     */
    private static final String TAG = "AuthManager";
    /**
     * Error domain of every GamebaseError created in this class.
     */
    private static final String DOMAIN = "com.pridalio.android.gamebase.AuthManager";

    /**
     * The provider name that skips any adapter; the guest account is identified by this device's
     * key.
     */
    static final String GUEST = "guest";

    /**
     * The API ids name the server call. sendSignIn and sendAuthRequest compare the id with
     * API_LOGIN and API_ADD_MAPPING to pick the error name and to decide whether login state
     * changes.
     */
    static final String API_LOGIN = "auth.login";
    static final String API_TOKEN_LOGIN = "auth.tokenLogin";
    static final String API_LOGOUT = "auth.logout";
    static final String API_WITHDRAW = "auth.withdraw";
    static final String API_ADD_MAPPING = "auth.addMapping";
    static final String API_REMOVE_MAPPING = "auth.removeMapping";

    /**
     * Preference keys. The last provider and its access token survive a restart and are removed by
     * clearSession. The device key is never removed here.
     */
    private static final String PREF_LAST_PROVIDER = "auth.lastProvider";
    private static final String PREF_ACCESS_TOKEN = "auth.accessToken";
    private static final String PREF_DEVICE_KEY = "auth.deviceKey";

    /**
     * Request key of the forcing key of a mapping refused because the account is mapped to another
     * user.
     */
    static final String FORCING_MAPPING_KEY = "forcingMappingKey";

    /**
     * Created eagerly with the class, so getInstance never returns null.
     */
    private static final AuthManager instance = new AuthManager();

    static AuthManager getInstance() {
        return instance;
    }

    /**
     * Iterating while another thread adds a listener does not throw. Adding the same listener
     * twice keeps only one entry.
     */
    private final Set<AuthTokenListener> listeners = new CopyOnWriteArraySet<>();
    /**
     * The providers signed in through their adapters in this session, by provider name.
     */
    private final Map<String, Authenticatable> providerSessions = new ConcurrentHashMap<>();
    /**
     * Provider access tokens the game handed in with credentials, by provider name.
     */
    private final Map<String, String> credentialTokens = new ConcurrentHashMap<>();

    /**
     * Set by initialize and read only by newConfiguration for the app name; a null context gives a
     * null app name.
     */
    private Context context;
    /**
     * Source of each provider's IdP settings. It is replaced by initialize and applyLaunchingInfo
     * and read again at each adapter sign-in.
     */
    @Nullable
    private LaunchingInfo launchingInfo;
    /**
     * The ban popup is shown only when this flag, enableBanPopup and a non-null activity are all
     * present.
     */
    private boolean enablePopup;
    private boolean enableBanPopup;

    /**
     * A null token means logged out. checkLoggedIn, removeMapping, logout and withdraw all refuse
     * with NOT_LOGGED_IN in that case.
     */
    @Nullable
    private AuthToken authToken;
    /**
     * Filled from preferences by start or by a successful login, and cleared by clearSession.
     */
    @Nullable
    private String lastProvider;
    @Nullable
    private String lastAccessToken;
    /**
     * Set by a refused login or mapping whose error data has a "ban" object; the next successful
     * login clears it.
     */
    @Nullable
    private BanInfo banInfo;

    /**
     * Private so that the eager singleton is the only instance.
     */
    private AuthManager() {
    }

    /**
     * The adapters in use sign in without a screen, so no activity result is awaited.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Stores the values without checking them. Calling it again replaces them, and state already
     * built from the old values is kept.
     */
    void initialize(Context context, LaunchingInfo launchingInfo, boolean enablePopup, boolean enableBanPopup) {
        this.context = context;
        this.launchingInfo = launchingInfo;
        this.enablePopup = enablePopup;
        this.enableBanPopup = enableBanPopup;
    }

    /**
     * Restores the last provider and token of an earlier run, for the last-provider login.
     */
    void start() {
        // Runs only while logged out, so stored values from an earlier run never overwrite those
        // of a session already active.
        if (authToken == null) {
            lastProvider = PreferencesUtil.getString(PREF_LAST_PROVIDER, null);
            lastAccessToken = PreferencesUtil.getString(PREF_ACCESS_TOKEN, null);
        }
    }

    @Override
    public void applyLaunchingInfo(LaunchingInfo launchingInfo) {
        // Later sign-ins use the new launching info; providers already signed in are not
        // reconfigured.
        this.launchingInfo = launchingInfo;
    }

    void addListener(AuthTokenListener listener) {
        // A set, so a listener added twice is notified once.
        listeners.add(listener);
    }

    // ---- queries ----

    @Nullable
    String getUserId() {
        // Returns null whenever no login has succeeded or after logout or withdraw.
        return authToken == null ? null : authToken.getUserId();
    }

    @Nullable
    String getAccessToken() {
        return authToken == null ? null : authToken.getAccessToken();
    }

    @Nullable
    String getLastProvider() {
        return lastProvider;
    }

    @Nullable
    String getProviderToken(String providerName) {
        // An adapter session wins over a credentials token. For example, "google" signed in
        // through its adapter returns the adapter's token; if it was passed as credentials it
        // returns the stored token; otherwise it returns null.
        Authenticatable session = providerSessions.get(providerName);
        return session != null ? session.getAccessToken() : credentialTokens.get(providerName);
    }

    @Nullable
    String getProviderUserId(String providerName) {
        // Without an adapter session, the result falls back to the provider's auth key inside the
        // platform token, which also covers credential logins.
        Authenticatable session = providerSessions.get(providerName);
        if (session != null) {
            return session.getUserId();
        }
        return authToken == null ? null : authToken.getAuthKey(providerName);
    }

    @Nullable
    AuthProviderProfile getAuthProviderProfile(String providerName) {
        Authenticatable session = providerSessions.get(providerName);
        // Only adapter sign-ins keep a session, so a provider used only through credentials has no
        // profile here.
        return session == null ? null : session.getProfile();
    }

    @Nullable
    List<String> getLinkedProviders() {
        // The provider list comes from the latest token, which mapping and removing a mapping
        // replace.
        return authToken == null ? null : authToken.getMappedProviders();
    }

    @Nullable
    BanInfo getBanInfo() {
        // Stays set after a refused login until a later login succeeds.
        return banInfo;
    }

    // ---- login and mapping ----

    void loginWithProvider(Activity activity, String providerName, @Nullable Map<String, Object> additionalInfo,
            @Nullable GamebaseDataCallback<AuthToken> callback) {
        // A login never carries a forcing mapping key.
        signIn(activity, API_LOGIN, providerName, additionalInfo, null, callback);
    }

    void loginWithCredentials(Activity activity, ProviderCredentials credentials,
            @Nullable GamebaseDataCallback<AuthToken> callback) {
        signInWithCredentials(activity, API_LOGIN, credentials, null, callback);
    }

    /**
     * Last-provider login: signs in again with the token of the last login.
     */
    void loginForLastLoggedInProvider(final Activity activity, @Nullable final GamebaseDataCallback<AuthToken> callback) {
        // Both values are needed, and neither is set after logout or withdraw or on a first run.
        if (lastProvider == null || lastAccessToken == null) {
            deliver(callback, null, GamebaseError.newErrorWithAppendMessage(DOMAIN, GamebaseError.NOT_LOGGED_IN,
                    "There is no last logged-in provider."));
            return;
        }

        // Read into a local before the asynchronous request, so onLoggedIn records the provider
        // that was actually used.
        final String providerName = lastProvider;
        // Sends the platform access token stored at the last login, not a provider token, so no
        // adapter sign-in happens.
        AuthRequest request = new AuthRequest(API_TOKEN_LOGIN)
                .with("providerName", providerName)
                .with("accessToken", lastAccessToken)
                .with("deviceId", getDeviceId())
                .with("appId", GamebaseSystemInfo.getInstance().getAppId());
        // No adapter is passed, so this login adds nothing to providerSessions.
        sendAuthRequest(activity, request, "loginForLastLoggedInProvider", providerName, null, callback);
    }

    /**
     * Forced mapping of a provider, with the key of the refused mapping.
     */
    void addMappingForcibly(Activity activity, String providerName, String forcingMappingKey,
            @Nullable Map<String, Object> additionalInfo, @Nullable GamebaseDataCallback<AuthToken> callback) {
        // The forced mapping is refused locally when nobody is logged in, before any adapter
        // sign-in.
        if (!checkLoggedIn(callback)) {
            return;
        }
        // The forcing key is the one a refused mapping returned; sendSignIn puts it under
        // FORCING_MAPPING_KEY.
        signIn(activity, API_ADD_MAPPING, providerName, additionalInfo, forcingMappingKey, callback);
    }

    /**
     * Forced mapping with credentials, with the key of the refused mapping.
     */
    void addMappingForciblyWithCredentials(Activity activity, ProviderCredentials credentials, String forcingMappingKey,
            @Nullable GamebaseDataCallback<AuthToken> callback) {
        if (!checkLoggedIn(callback)) {
            return;
        }
        signInWithCredentials(activity, API_ADD_MAPPING, credentials, forcingMappingKey, callback);
    }

    /**
     * Mapping of a provider. The flag is not used.
     */
    void addMapping(Activity activity, String providerName, boolean unused,
            @Nullable Map<String, Object> additionalInfo, @Nullable GamebaseDataCallback<AuthToken> callback) {
        // Mapping needs the current user's id and token, which sendSignIn adds to the request.
        if (!checkLoggedIn(callback)) {
            return;
        }
        signIn(activity, API_ADD_MAPPING, providerName, additionalInfo, null, callback);
    }

    /**
     * Mapping with credentials. The flag is not used.
     */
    void addMappingWithCredentials(Activity activity, boolean unused, ProviderCredentials credentials,
            @Nullable GamebaseDataCallback<AuthToken> callback) {
        if (!checkLoggedIn(callback)) {
            return;
        }
        signInWithCredentials(activity, API_ADD_MAPPING, credentials, null, callback);
    }

    /**
     * Signs in to the provider (none for guest), then logs in or maps on the server.
     */
    private void signIn(final Activity activity, final String api, String providerNameAsGiven,
            @Nullable final Map<String, Object> additionalInfo, @Nullable final String forcingMappingKey,
            @Nullable final GamebaseDataCallback<AuthToken> callback) {
        // The null check comes first, so toLowerCase is never called on null.
        if (providerNameAsGiven == null || providerNameAsGiven.isEmpty()) {
            deliver(callback, null, GamebaseError.newErrorWithAppendMessage(DOMAIN, GamebaseError.INVALID_PARAMETER,
                    "The provider name is empty."));
            return;
        }
        // Lower-casing makes map keys and server names independent of case, so "Google" and
        // "google" share one session entry.
        final String providerName = providerNameAsGiven.toLowerCase();

        // A guest sign-in goes straight to the server with no provider token and no adapter.
        if (GUEST.equalsIgnoreCase(providerName)) {
            sendSignIn(activity, api, GUEST, null, additionalInfo, forcingMappingKey, null, callback);
            return;
        }

        final Authenticatable adapter;
        try {
            // A provider with no adapter present fails here as AUTH_IDP_ADAPTER_NOT_FOUND before
            // any request is sent.
            adapter = AuthProvider.newAuthenticatable(providerName);
        } catch (AdapterNotFoundException e) {
            Logger.w(TAG, e.getMessage());
            deliver(callback, null, GamebaseError.newError(DOMAIN, GamebaseError.AUTH_IDP_ADAPTER_NOT_FOUND, e));
            return;
        }

        AuthProviderConfiguration configuration = newConfiguration(providerName);
        // The caller's extra info goes both to the adapter here and to the server in sendSignIn.
        configuration.setUserAdditionalInfo(additionalInfo);

        // The adapter login runs asynchronously. Only when it succeeds is its token read and the
        // server request sent.
        adapter.login(activity, configuration, new GamebaseCallback() {
            @Override
            public void onCallback(GamebaseException exception) {
                if (exception != null) {
                    deliver(callback, null, exception);
                    return;
                }
                // The adapter is passed along but stored only after the server accepts, so a
                // refused login leaves no provider session.
                sendSignIn(activity, api, providerName, adapter.getAccessToken(), additionalInfo,
                        forcingMappingKey, adapter, callback);
            }
        });
    }

    private void signInWithCredentials(Activity activity, String api, ProviderCredentials credentials,
            @Nullable String forcingMappingKey, @Nullable final GamebaseDataCallback<AuthToken> callback) {
        // Credentials must carry both a provider name and an access token; a missing one fails as
        // INVALID_PARAMETER.
        String providerName = credentials.getProviderName();
        final String providerToken = credentials.getAccessToken();
        if (providerName == null || providerToken == null) {
            deliver(callback, null, GamebaseError.newErrorWithAppendMessage(DOMAIN, GamebaseError.INVALID_PARAMETER,
                    "The credentials need \"" + ProviderCredentials.PROVIDER_NAME + "\" and \""
                            + ProviderCredentials.ACCESS_TOKEN + "\"."));
            return;
        }

        final String name = providerName.toLowerCase();
        // The wrapping callback stores the provider token only when the server accepts, then
        // passes the result on unchanged.
        sendSignIn(activity, api, name, providerToken, null, forcingMappingKey, null, new GamebaseDataCallback<AuthToken>() {
            @Override
            public void onCallback(AuthToken token, GamebaseException exception) {
                if (exception == null) {
                    // Keyed by the lower-cased name, matching the keys getProviderToken looks up.
                    credentialTokens.put(name, providerToken);
                }
                deliver(callback, token, exception);
            }
        });
    }

    private void sendSignIn(Activity activity, String api, String providerName, @Nullable String providerToken,
            @Nullable Map<String, Object> additionalInfo, @Nullable String forcingMappingKey,
            @Nullable Authenticatable adapter, @Nullable GamebaseDataCallback<AuthToken> callback) {
        // For a login, userId and accessToken are those of any current session and are null when
        // logged out.
        AuthRequest request = new AuthRequest(api)
                .with("providerName", providerName)
                .with("idPAccessToken", providerToken)
                .with("additionalInfo", additionalInfo)
                .with("deviceId", getDeviceId())
                .with("appId", GamebaseSystemInfo.getInstance().getAppId())
                .with("userId", getUserId())
                .with("accessToken", getAccessToken())
                .with(FORCING_MAPPING_KEY, forcingMappingKey);
        // The name used in server error messages. For example, a login gives "login", and an
        // add-mapping with a forcing key gives "addMappingForcibly".
        String apiName = API_LOGIN.equals(api) ? "login" : forcingMappingKey == null ? "addMapping" : "addMappingForcibly";
        sendAuthRequest(activity, request, apiName, providerName, adapter, callback);
    }

    /**
     * Sends a login or mapping and keeps the token it gives. A refused one keeps the ban info (and
     * shows it).
     */
    private void sendAuthRequest(final Activity activity, final AuthRequest request, final String apiName,
            final String providerName, @Nullable final Authenticatable adapter,
            @Nullable final GamebaseDataCallback<AuthToken> callback) {
        // The answer arrives in the callback; the callers return before it does.
        NetworkManager.getInstance().request(request, new ResponseCallback() {
            @Override
            public void onResponse(GamebaseRequest gamebaseRequest, GamebaseResponse response, GamebaseException exception) {
                // A transport failure is passed on as it is, and no state changes.
                if (exception != null) {
                    deliver(callback, null, exception);
                    return;
                }

                // The error is built first; readBanInfo then keeps any ban data, for mappings as
                // well as logins.
                if (!response.isSuccess()) {
                    GamebaseException error = ServerErrorParser.toGamebaseException(DOMAIN, apiName, response);
                    readBanInfo(activity, response);
                    deliver(callback, null, error);
                    return;
                }

                AuthToken token;
                try {
                    // A body that does not parse gives INVALID_JSON_FORMAT and leaves the session
                    // unchanged.
                    token = ValueObject.fromJson(response.toJsonString(), AuthToken.class);
                } catch (Exception e) {
                    deliver(callback, null, GamebaseError.newError(DOMAIN, GamebaseError.INVALID_JSON_FORMAT, e));
                    return;
                }

                // A mapping only replaces the token and keeps the adapter. Preferences, listeners,
                // SessionManager and the last provider stay as they were.
                if (API_ADD_MAPPING.equals(request.getApiId())) {
                    authToken = token;
                    if (adapter != null) {
                        providerSessions.put(providerName, adapter);
                    }
                } else {
                    onLoggedIn(token, providerName, adapter);
                }
                // The callback runs after the state is updated, so getters called inside it
                // already see the new token.
                deliver(callback, token, null);
            }
        });
    }

    private void readBanInfo(final Activity activity, GamebaseResponse response) {
        // Error data that is not a JSON object carries no ban, so it is ignored.
        if (!(response.getErrorData() instanceof JSONObject)) {
            return;
        }

        JSONObject errorData = (JSONObject) response.getErrorData();
        // Without a "ban" key, banInfo keeps its earlier value.
        JSONObject ban = errorData.optJSONObject("ban");
        if (ban != null) {
            banInfo = ValueObject.fromJson(ban.toString(), BanInfo.class);
            if (enablePopup && enableBanPopup && activity != null) {
                showBanPopup(activity, banInfo);
            }
        }
    }

    private void onLoggedIn(AuthToken token, String providerName, @Nullable Authenticatable adapter) {
        // When the new token belongs to a different user, the old user's provider sessions and
        // credential tokens are dropped. A new login for the same user keeps them.
        if (authToken != null && !String.valueOf(authToken.getUserId()).equals(token.getUserId())) {
            providerSessions.clear();
            credentialTokens.clear();
        }

        authToken = token;
        banInfo = null;
        lastProvider = providerName;
        lastAccessToken = token.getAccessToken();
        // Saved so start can restore them and loginForLastLoggedInProvider works after a restart.
        PreferencesUtil.putString(PREF_LAST_PROVIDER, lastProvider);
        PreferencesUtil.putString(PREF_ACCESS_TOKEN, lastAccessToken);

        if (adapter != null) {
            providerSessions.put(providerName, adapter);
        }

        // Listeners hear of the new token before SessionManager starts its session.
        for (AuthTokenListener listener : listeners) {
            listener.updateAuthToken(token, token.getAccessToken());
        }
        SessionManager.getInstance().startSession(token, token.getAccessToken());
    }

    // ---- remove mapping, logout, withdraw ----

    void removeMapping(Activity activity, String providerNameAsGiven, @Nullable final GamebaseCallback callback) {
        // This check reports through a GamebaseCallback, unlike checkLoggedIn, which expects a
        // data callback.
        if (authToken == null) {
            deliver(callback, GamebaseError.newError(DOMAIN, GamebaseError.NOT_LOGGED_IN));
            return;
        }

        // providerNameAsGiven must not be null, because toLowerCase is called on it.
        final String providerName = providerNameAsGiven.toLowerCase();

        AuthRequest request = new AuthRequest(API_REMOVE_MAPPING)
                .with("userId", getUserId())
                .with("accessToken", getAccessToken())
                .with("providerName", providerName);
        NetworkManager.getInstance().request(request, new ResponseCallback() {
            @Override
            public void onResponse(GamebaseRequest gamebaseRequest, GamebaseResponse response, GamebaseException exception) {
                if (exception != null) {
                    deliver(callback, exception);
                    return;
                }
                if (!response.isSuccess()) {
                    deliver(callback, ServerErrorParser.toGamebaseException(DOMAIN, "removeMapping", response));
                    return;
                }

                try {
                    // Local state changes only after a successful answer, so a failure keeps the
                    // provider's token and session.
                    authToken = ValueObject.fromJson(response.toJsonString(), AuthToken.class);
                } catch (Exception e) {
                    deliver(callback, GamebaseError.newError(DOMAIN, GamebaseError.INVALID_JSON_FORMAT, e));
                    return;
                }
                // After the server removes the mapping, the stored credential token is dropped and
                // the adapter session is logged out.
                credentialTokens.remove(providerName);
                Authenticatable session = providerSessions.remove(providerName);
                if (session != null) {
                    session.logout(activity, null);
                }
                deliver(callback, null);
            }
        });
    }

    /**
     * Ends the session here at once (also when the server cannot be reached, e.g. after a
     * kickout's disconnect), then tells the server. Activity and callback may be null.
     */
    void logout(@Nullable Activity activity, @Nullable final GamebaseCallback callback) {
        if (authToken == null) {
            deliver(callback, GamebaseError.newError(DOMAIN, GamebaseError.NOT_LOGGED_IN));
            return;
        }

        // The request is built before clearSession, because clearSession sets authToken to null
        // and getUserId and getAccessToken would then return null.
        AuthRequest request = new AuthRequest(API_LOGOUT)
                .with("userId", getUserId())
                .with("accessToken", getAccessToken());
        // The local session ends whatever the server later answers.
        clearSession(activity, false);

        NetworkManager.getInstance().request(request, new ResponseCallback() {
            @Override
            public void onResponse(GamebaseRequest gamebaseRequest, GamebaseResponse response, GamebaseException exception) {
                // A refusal by the server is only reported; the local state was already cleared.
                if (exception == null && !response.isSuccess()) {
                    exception = ServerErrorParser.toGamebaseException(DOMAIN, "logout", response);
                }
                deliver(callback, exception);
            }
        });
    }

    void withdraw(final Activity activity, @Nullable final GamebaseCallback callback) {
        if (authToken == null) {
            deliver(callback, GamebaseError.newError(DOMAIN, GamebaseError.NOT_LOGGED_IN));
            return;
        }

        AuthRequest request = new AuthRequest(API_WITHDRAW)
                .with("userId", getUserId())
                .with("accessToken", getAccessToken());
        // Unlike logout, local state is kept until the server confirms the withdraw.
        NetworkManager.getInstance().request(request, new ResponseCallback() {
            @Override
            public void onResponse(GamebaseRequest gamebaseRequest, GamebaseResponse response, GamebaseException exception) {
                if (exception == null && !response.isSuccess()) {
                    exception = ServerErrorParser.toGamebaseException(DOMAIN, "withdraw", response);
                }
                if (exception == null) {
                    // On failure the user stays logged in with the same token.
                    clearSession(activity, true);
                }
                deliver(callback, exception);
            }
        });
    }

    private void clearSession(@Nullable Activity activity, boolean withdraw) {
        // Each adapter session is withdrawn or logged out, to match the server call.
        for (Authenticatable session : providerSessions.values()) {
            if (withdraw) {
                session.withdraw(activity, null);
            } else {
                session.logout(activity, null);
            }
        }
        // The session is stopped before the token is cleared.
        SessionManager.getInstance().stop();
        providerSessions.clear();
        credentialTokens.clear();
        authToken = null;
        lastProvider = null;
        lastAccessToken = null;
        // Removing these keys makes start restore nothing; the device key is left as it was.
        PreferencesUtil.remove(PREF_LAST_PROVIDER);
        PreferencesUtil.remove(PREF_ACCESS_TOKEN);
        // A token with no user id: analytics then refuses further requests (code 2).
        for (AuthTokenListener listener : listeners) {
            // Each listener gets an empty AuthToken and a null access token.
            listener.updateAuthToken(new AuthToken(), null);
        }
    }

    // ---- transfer account ----

    private TransferAccount transferAccount() {
        // A new instance is made on each call, carrying the access token of that moment.
        return new TransferAccountImpl(NetworkManager.getInstance(), GamebaseSystemInfo.getInstance().getAppId(),
                getAccessToken());
    }

    /**
     * Issues a transfer account to the user.
     */
    void issueTransferAccount(@Nullable final GamebaseDataCallback<TransferAccountInfo> callback) {
        if (!checkLoggedIn(callback)) {
            return;
        }
        // InfoCallback passes the result on to the game's callback, including when that callback
        // is null.
        transferAccount().issueTransferAccount(getUserId(), getDeviceId(), new InfoCallback(callback));
    }

    /**
     * Queries the user's transfer account.
     */
    void queryTransferAccount(@Nullable final GamebaseDataCallback<TransferAccountInfo> callback) {
        if (!checkLoggedIn(callback)) {
            return;
        }
        transferAccount().askTransferAccount(getUserId(), getDeviceId(), new InfoCallback(callback));
    }

    void renewTransferAccount(TransferAccountRenewConfiguration configuration,
            @Nullable final GamebaseDataCallback<TransferAccountInfo> callback) {
        if (!checkLoggedIn(callback)) {
            return;
        }
        transferAccount().renewTransferAccount(getUserId(), getDeviceId(), configuration, new InfoCallback(callback));
    }

    /**
     * Logs in to the user that owns the transfer account; this device's guest sign-in then
     * belongs to that user.
     */
    void transferAccountWithIdPLogin(String id, String password, @Nullable final GamebaseDataCallback<AuthToken> callback) {
        // No login check is made here; getUserId may be null when nobody is logged in. The IdP
        // settings given are those of the guest provider.
        transferAccount().requestTransferAccountWithIdpLogin(getUserId(), getDeviceId(), newConfiguration(GUEST),
                new IdpLoginData(id, password), new TransferAccount.TransferAccountWithIdpLoginCallback() {
                    @Override
                    public void onSuccess(AuthToken authToken) {
                        // Success counts as a guest login: the new token goes through onLoggedIn,
                        // which notifies listeners and starts a session.
                        onLoggedIn(authToken, GUEST, null);
                        deliver(callback, authToken, null);
                    }

                    @Override
                    public void onComplete(AuthToken authToken, GamebaseException exception) {
                        // This path only passes the result on and changes no state.
                        deliver(callback, authToken, exception);
                    }
                });
    }

    // ---- helpers ----

    /**
     * Hands a transfer-account answer (issue, query, renew) to the game's callback.
     */
    private static final class InfoCallback implements TransferAccount.AskTransferAccountCallback,
            TransferAccount.IssueTransferAccountCallback, TransferAccount.RenewTransferAccountCallback {
        @Nullable
        private final GamebaseDataCallback<TransferAccountInfo> callback;

        /**
         * A null callback is allowed; deliver then drops the result.
         */
        InfoCallback(@Nullable GamebaseDataCallback<TransferAccountInfo> callback) {
            this.callback = callback;
        }

        @Override
        public void onSuccess(TransferAccountInfo transferAccountInfo) {
            deliver(callback, transferAccountInfo, null);
        }

        @Override
        public void onComplete(TransferAccountInfo transferAccountInfo, GamebaseException exception) {
            deliver(callback, transferAccountInfo, exception);
        }
    }

    /**
     * Reports NOT_LOGGED_IN through the callback when needed; the caller must stop when this
     * returns false.
     */
    private <T> boolean checkLoggedIn(@Nullable GamebaseDataCallback<T> callback) {
        if (authToken == null) {
            deliver(callback, null, GamebaseError.newError(DOMAIN, GamebaseError.NOT_LOGGED_IN));
            return false;
        }
        return true;
    }

    /**
     * This device's key for the guest sign-in, made once and kept in the preferences.
     */
    private String getDeviceId() {
        // Made once with a random UUID and then reused by guest sign-in and transfer-account
        // calls. Logout and withdraw keep it.
        String deviceKey = PreferencesUtil.getString(PREF_DEVICE_KEY, null);
        if (deviceKey == null) {
            deviceKey = Utility.randomUuid();
            PreferencesUtil.putString(PREF_DEVICE_KEY, deviceKey);
        }
        return deviceKey;
    }

    /**
     * What an IdP adapter is given: the SDK facts and the provider's IdP console settings from the
     * launching info.
     */
    private AuthProviderConfiguration newConfiguration(String providerName) {
        Map<String, Object> sdk = new HashMap<>();
        // Without a context, the app name is null.
        sdk.put(AuthProviderConfiguration.APP_NAME, context == null ? null
                : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
        sdk.put(AuthProviderConfiguration.DEVICE_LANGUAGE_CODE, DeviceInfo.getLanguageCode());
        // DisplayLanguage may not exist yet; its code is then null.
        sdk.put(AuthProviderConfiguration.DISPLAY_LANGUAGE_CODE,
                DisplayLanguage.getInstance() == null ? null : DisplayLanguage.getInstance().getDisplayLanguageCode());
        sdk.put(AuthProviderConfiguration.ZONE_TYPE, GamebaseSystemInfo.getInstance().getZoneType());
        sdk.put(AuthProviderConfiguration.IS_DEBUG_MODE, Logger.isDebugMode());
        sdk.put(AuthProviderConfiguration.IS_SANDBOX, GamebaseSystemInfo.getInstance().isSandbox());

        // Null when there is no launching info or no settings for this provider.
        Map<String, Object> idp = launchingInfo == null ? null : launchingInfo.getIdP(providerName);
        return new AuthProviderConfiguration(providerName, sdk, idp, null);
    }

    private void showBanPopup(final Activity activity, final BanInfo ban) {
        // Posted to the main looper because Android dialogs must be built on the main thread,
        // whichever thread the answer arrived on.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                DisplayLanguage.LanguageSet texts = DisplayLanguage.getLanguageSet();
                DateFormat dates = DateFormat.getDateTimeInstance();
                // A "PERMANENT" ban shows the permanent label. Any other type shows begin and end,
                // read as epoch milliseconds and formatted as date and time with " ~ " between
                // them.
                String period = "PERMANENT".equals(ban.banType) ? texts.ban_permanent_label
                        : dates.format(new Date(ban.beginDate)) + " ~ " + dates.format(new Date(ban.endDate));
                StringBuilder message = new StringBuilder(texts.ban_user_message)
                        .append("\n\n").append(texts.ban_user_id_label).append(": ").append(ban.userId)
                        .append("\n").append(texts.ban_reason_label).append(": ").append(ban.message)
                        .append("\n").append(texts.ban_date_label).append(": ").append(period);
                // The customer-service line is added only when the ban carries that information.
                if (ban.csInfo != null) {
                    message.append("\n").append(texts.ban_cs_label).append(": ").append(ban.csInfo);
                }
                new AlertDialog.Builder(activity)
                        .setTitle(texts.ban_title)
                        .setMessage(message.toString())
                        .setPositiveButton(texts.common_ok_button, null)
                        .show();
            }
        });
    }

    /**
     * A null callback is allowed; the result is then dropped.
     */
    private static <T> void deliver(@Nullable GamebaseDataCallback<T> callback, T data, GamebaseException exception) {
        if (callback != null) {
            callback.onCallback(data, exception);
        }
    }

    /**
     * The no-data form of deliver, with the same handling of a null callback.
     */
    private static void deliver(@Nullable GamebaseCallback callback, GamebaseException exception) {
        if (callback != null) {
            callback.onCallback(exception);
        }
    }

    /**
     * A platform-server request of this manager.
     */
    private static final class AuthRequest extends GamebaseRequest {
        AuthRequest(String apiId) {
            super(apiId);
        }

        /**
         * Returns this, so request fields can be chained; a null value is passed to put as it is.
         */
        AuthRequest with(String key, @Nullable Object value) {
            put(key, value);
            return this;
        }
    }
}
