/*
 * initialize must run first with the address and an executor. connect then opens the socket on
 * that executor and reports back on the main thread. send and request each wrap their callback in
 * a Pending and go through transmit, which assigns an id, registers the call with a timeout and
 * writes the envelope. An answer in onText, the timeout and the socket closing in onClosed each
 * complete a call only when their removal from the pending map succeeds. Every completion goes
 * through finish.
 */
package com.pridalio.android.gamebase;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.pridalio.android.gamebase.base.GamebaseError;
import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.base.ValueObject;
import com.pridalio.android.gamebase.base.log.Logger;
import com.pridalio.android.gamebase.base.network.ConnectionCallback;
import com.pridalio.android.gamebase.base.network.ConnectionResult;
import com.pridalio.android.gamebase.base.network.GamebaseRequest;
import com.pridalio.android.gamebase.network.GamebaseResponse;
import com.pridalio.android.gamebase.network.Request;
import com.pridalio.android.gamebase.network.RequestCallback;
import com.pridalio.android.gamebase.network.ResponseCallback;
import com.pridalio.android.gamebase.serverpush.ServerPushData;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Owns the one WebSocket connection to the platform server. Requests go out in the envelope of
 * Request; each answer is matched to its request by id, and a message that answers no request
 * is a server push, handed to ServerPushEventManager. Callbacks and pushes run on the main
 * thread.
 */
public final class NetworkManager implements RequestSender, GamebaseClient {
    private static final String DOMAIN = "com.pridalio.android.gamebase.NetworkManager";
    private static final String TAG = "GamebaseNetworkManager";
    /**
     * Seconds that connectBlocking waits for the handshake before connect reports failure.
     */
    private static final long CONNECT_TIMEOUT_SECONDS = 10;
    /**
     * Seconds a sent request waits for its answer before it fails with a response timeout.
     */
    private static final long RESPONSE_TIMEOUT_SECONDS = 15;
    private static final NetworkManager INSTANCE = new NetworkManager();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Starts at 1 and increases on every transmit, including those that fail before sending, so no
     * two requests in the process share an id.
     */
    private final AtomicLong nextId = new AtomicLong(1);
    /**
     * Keyed by request id. Whichever path removes a call's entry decides how that call ends.
     */
    private final Map<Long, Pending> pending = new ConcurrentHashMap<>();
    private String serverUrl;
    private ScheduledExecutorService executor;
    @Nullable
    private volatile WebSocketClient socket;

    /** One sent request waiting for its answer. */
    private abstract static class Pending {
        /**
         * Cancelled in finish. If the timer has already started, it finds the id gone and does
         * nothing.
         */
        ScheduledFuture<?> timeout;
        /**
         * The socket the request went out on, so onClosed fails only the calls sent on the socket
         * that closed.
         */
        WebSocketClient socket;

        abstract void complete(@Nullable GamebaseResponse response, @Nullable GamebaseException error);
    }

    private NetworkManager() {
    }

    public static NetworkManager getInstance() {
        return INSTANCE;
    }

    public void initialize(String serverUrl, ScheduledExecutorService executor) {
        this.serverUrl = serverUrl;
        this.executor = executor;
    }

    /**
     * Opens the connection (keeps an open one to the same address). The callback's exception is
     * non-null on failure.
     */
    public void connect(final ConnectionCallback callback) {
        // The address is captured now, so a later initialize does not change the target of this
        // attempt.
        final String url = serverUrl;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                GamebaseException error = null;
                try {
                    WebSocketClient current = socket;
                    // Reconnects when there is no socket, when it is not open, or when the address
                    // has changed. Otherwise the open socket is kept and success is reported.
                    if (current == null || !current.isOpen() || !current.getURI().toString().equals(url)) {
                        if (current != null) {
                            // Closing the old socket leads to its onClose, which fails the calls
                            // still waiting on it.
                            current.close();
                        }
                        if (url == null) {
                            throw new IllegalStateException("The platform server address is not set.");
                        }
                        WebSocketClient client = new Client(new URI(url));
                        if (!client.connectBlocking(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                            throw new IllegalStateException("Could not connect to " + url);
                        }
                        // Stored only after the handshake succeeds, so transmit never sees a
                        // client that is still connecting.
                        socket = client;
                    }
                } catch (Exception e) {
                    Logger.w(TAG, "connect failed: " + e);
                    error = GamebaseError.newError(DOMAIN, GamebaseError.SOCKET_ERROR, e);
                }
                final GamebaseException result = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Success gets a new ConnectionResult with a null error; failure gets null
                        // with the error.
                        callback.onResult(result == null ? new ConnectionResult() : null, result);
                    }
                });
            }
        });
    }

    public void disconnect() {
        WebSocketClient s = socket;
        // Cleared first so new sends fail at once. Calls still waiting on the old socket fail when
        // its close arrives.
        socket = null;
        if (s != null) {
            s.close();
        }
    }

    @Override
    public void send(final Request request, final RequestCallback callback) {
        transmit(request, new Pending() {
            @Override
            void complete(GamebaseResponse response, GamebaseException error) {
                callback.onComplete(request.getRequestType(), response, error);
            }
        });
    }

    @Override
    public void request(final GamebaseRequest request, final ResponseCallback callback) {
        transmit(request, new Pending() {
            @Override
            void complete(GamebaseResponse response, GamebaseException error) {
                callback.onResponse(request, response, error);
            }
        });
    }

    private void transmit(Request request, final Pending call) {
        final long id = nextId.getAndIncrement();
        WebSocketClient s = socket;
        // With no open socket, the call fails right away without entering the pending map, and its
        // callback still runs on the main thread.
        if (s == null || !s.isOpen()) {
            finish(call, null, GamebaseError.newError(DOMAIN, GamebaseError.SOCKET_ERROR));
            return;
        }
        call.socket = s;
        // Registered before sending, so an answer that arrives quickly finds its entry.
        pending.put(id, call);
        call.timeout = executor.schedule(new Runnable() {
            @Override
            public void run() {
                Pending timedOut = pending.remove(id);
                if (timedOut != null) {
                    finish(timedOut, null, GamebaseError.newError(DOMAIN, GamebaseError.SOCKET_RESPONSE_TIMEOUT));
                }
            }
        }, RESPONSE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        Logger.v(TAG, "send " + request.getApiId());
        try {
            s.send(request.toJsonString(id));
        } catch (Exception e) {
            // A failed send drops the entry, so neither an answer nor the timeout completes the
            // call later.
            pending.remove(id);
            finish(call, null, GamebaseError.newError(DOMAIN, GamebaseError.SOCKET_ERROR, e));
        }
    }

    private void finish(final Pending call, final GamebaseResponse response, final GamebaseException error) {
        if (call.timeout != null) {
            call.timeout.cancel(false);
        }
        // Every completion is posted to the main thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                call.complete(response, error);
            }
        });
    }

    private void onText(String text) {
        try {
            JSONObject json = new JSONObject(text);
            // A message with an id is an answer. An unknown or already completed id is dropped
            // silently.
            if (json.has("id")) {
                Pending call = pending.remove(json.getLong("id"));
                if (call != null) {
                    finish(call, new GamebaseResponse(json), null);
                }
            } else if (json.has("push")) {
                final ServerPushData data = ValueObject.fromJson(json.getJSONObject("push").toString(), ServerPushData.class);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ServerPushEventManager.getInstance().handleServerPush(data);
                    }
                });
            }
        } catch (Exception e) {
            Logger.w(TAG, "Unreadable message from the server: " + e);
        }
    }

    private void onClosed(WebSocketClient client) {
        // Only the current socket is cleared, so closing a replaced socket cannot drop the new
        // one.
        if (socket == client) {
            socket = null;
        }
        for (Long id : pending.keySet()) {
            Pending call = pending.get(id);
            // remove(id, call) succeeds only while the same call is still registered, so a call
            // already answered or timed out is not failed again.
            if (call != null && call.socket == client && pending.remove(id, call)) {
                finish(call, null, GamebaseError.newError(DOMAIN, GamebaseError.SOCKET_ERROR));
            }
        }
    }

    private class Client extends WebSocketClient {
        Client(URI uri) {
            super(uri);
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
        }

        @Override
        public void onMessage(String message) {
            onText(message);
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            // Every close, local or remote, fails the calls that were sent on this socket.
            onClosed(this);
        }

        @Override
        public void onError(Exception ex) {
            // Errors are only logged here; waiting calls are failed only from onClose.
            Logger.w(TAG, "socket error: " + ex);
        }
    }
}
