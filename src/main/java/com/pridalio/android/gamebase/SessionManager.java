/*
 * Runs one heartbeat loop per login. startSession first cancels any running loop through stop,
 * gives the new tokens to every AuthTokenListener, then schedules sendHeartbeat on the core
 * executor. Each tick builds a HeartbeatRequest from the token captured at start and sends it
 * through NetworkManager. Failures are only logged, and the next tick simply sends again.
 * startSession and stop share the heartbeat field under the instance lock.
 */
package com.pridalio.android.gamebase;

import android.app.Activity;
import android.support.annotation.Nullable;

import com.pridalio.android.gamebase.auth.data.AuthToken;
import com.pridalio.android.gamebase.auth.listener.AuthTokenListener;
import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.base.log.Logger;
import com.pridalio.android.gamebase.base.network.GamebaseRequest;
import com.pridalio.android.gamebase.network.GamebaseResponse;
import com.pridalio.android.gamebase.network.ResponseCallback;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Keeps the logged-in session: AuthManager starts it on login (startSession) and ends it on
 * logout; while it runs a heartbeat goes to the platform server at once and then periodically.
 * Session-token changes go to the AuthTokenListeners.
 */
public final class SessionManager extends LaunchingInfoObserver {
    static final String API_HEARTBEAT = "session.heartbeat";
    private static final String TAG = "GamebaseSession";
    /**
     * The first heartbeat goes out with no delay, and later ones follow at 60, 120, 180 seconds
     * and so on.
     */
    private static final long HEARTBEAT_INTERVAL_SECONDS = 60;
    private static final SessionManager INSTANCE = new SessionManager();

    private final Set<AuthTokenListener> listeners = new CopyOnWriteArraySet<>();
    /**
     * Null when no session runs. It is only read or written inside the synchronized startSession
     * and stop.
     */
    @Nullable
    private ScheduledFuture<?> heartbeat;

    private SessionManager() {
    }

    public static SessionManager getInstance() {
        return INSTANCE;
    }

    void initialize(Activity activity) {
    }

    void addListener(AuthTokenListener listener) {
        listeners.add(listener);
    }

    void clearListeners() {
        listeners.clear();
    }

    /**
     * The body carries the app id and the user id and access token of the login the session was
     * started with.
     */
    private static final class HeartbeatRequest extends GamebaseRequest {
        HeartbeatRequest(AuthToken token) {
            super(API_HEARTBEAT);
            put("appId", GamebaseSystemInfo.getInstance().getAppId());
            put("userId", token.getUserId());
            put("accessToken", token.getAccessToken());
        }
    }

    /**
     * Starts (or restarts) the session of a logged-in user.
     */
    synchronized void startSession(AuthToken authToken, @Nullable String gamebaseToken) {
        // Cancelling first keeps at most one heartbeat loop alive when a second login restarts the
        // session.
        stop();
        for (AuthTokenListener listener : listeners) {
            listener.updateAuthToken(authToken, gamebaseToken);
        }
        // The Runnable keeps this authToken, so a new token reaches the heartbeat only through
        // another startSession call.
        heartbeat = GamebaseCore.getInstance().getExecutor().scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                sendHeartbeat(authToken);
            }
        }, 0, HEARTBEAT_INTERVAL_SECONDS, TimeUnit.SECONDS);
    }

    private void sendHeartbeat(AuthToken token) {
        NetworkManager.getInstance().request(new HeartbeatRequest(token), new ResponseCallback() {
            @Override
            public void onResponse(GamebaseRequest request, GamebaseResponse response, GamebaseException exception) {
                if (exception != null) {
                    Logger.w(TAG, "heartbeat failed: " + exception);
                } else if (!response.isSuccess()) {
                    Logger.w(TAG, "heartbeat refused: " + response.getErrorMessage());
                }
            }
        });
    }

    /**
     * Stops the heartbeat (logout, kickout).
     */
    public synchronized void stop() {
        if (heartbeat != null) {
            // Passing false lets a heartbeat already running finish, and blocks only future ticks.
            heartbeat.cancel(false);
            heartbeat = null;
        }
    }
}
