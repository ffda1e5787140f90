// Stand-in for the game platform server that the Gamebase SDK reaches over one WebSocket
// connection (the real server is an outside service). It listens on loopback, keeps its state
// in memory and computes every answer from what it receives.
//
// Wire format (JSON text frames):
//   request  {"id": n, "api": "<api id>", "body": {...}}
//   response {"id": n, "api": "<api id>", "header": {"isSuccessful": bool, "resultCode": int,
//            "resultMessage": text}, "result": {...}, "errorData": {...}}  (result/errorData optional)
//   push     {"push": {"type": "...", ...}}  (no id: it answers no request)
// Handlers are registered by API id (register); each group of APIs installs its own in a class
// with a static install(PlatformServer) method, called by startServer.
package standin.platform;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class PlatformServer extends WebSocketServer {
    /** Handles one request; answers through the exchange (ok / fail). */
    public interface Handler {
        void handle(Exchange exchange) throws Exception;
    }

    public static volatile PlatformServer instance;

    private final Map<String, Handler> handlers = new ConcurrentHashMap<>();
    /** The connection each logged-in user was last bound to (for pushes). */
    private final Map<String, WebSocket> userConnections = new ConcurrentHashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);
    private final Timer flusher = new Timer("PlatformServer-flush", true);

    private PlatformServer() {
        super(new InetSocketAddress("127.0.0.1", 0));
        setReuseAddr(true);
    }

    /** Starts the server on a free loopback port and returns its ws:// URL. */
    public static synchronized String startServer() throws Exception {
        if (instance == null) {
            PlatformServer server = new PlatformServer();
            CoreHandlers.install(server);
            AuthHandlers.install(server);
            PluginHandlers.install(server);
            server.start();
            if (!server.started.await(10, TimeUnit.SECONDS)) {
                throw new IllegalStateException("platform server did not start");
            }
            instance = server;
        }
        return instance.getUrl();
    }

    public static synchronized void stopServer() throws Exception {
        if (instance != null) {
            instance.flusher.cancel();
            instance.stop(1000);
            instance = null;
        }
    }

    public String getUrl() {
        return "ws://127.0.0.1:" + getPort();
    }

    public void register(String api, Handler handler) {
        handlers.put(api, handler);
    }

    void bindUser(String userId, WebSocket conn) {
        userConnections.put(userId, conn);
    }

    void unbindUser(String userId) {
        userConnections.remove(userId);
    }

    /** Sends a push to the user's connection; false when the user has none open. */
    public boolean push(String userId, JSONObject push) throws Exception {
        WebSocket conn = userConnections.get(userId);
        if (conn == null || !conn.isOpen()) {
            return false;
        }
        conn.send(new JSONObject().put("push", push).toString());
        return true;
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        userConnections.values().remove(conn);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        Exchange exchange;
        try {
            JSONObject request = new JSONObject(message);
            exchange = new Exchange(this, conn, request.getLong("id"), request.getString("api"),
                    request.optJSONObject("body") == null ? new JSONObject() : request.getJSONObject("body"));
        } catch (Exception e) {
            System.out.println("PlatformServer: bad request " + message);
            return;
        }
        Handler handler = handlers.get(exchange.api);
        try {
            if (handler == null) {
                exchange.fail(404, "Unknown API: " + exchange.api);
            } else {
                handler.handle(exchange);
            }
        } catch (Exception e) {
            exchange.fail(500, "Server error: " + e);
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.out.println("PlatformServer: " + ex);
    }

    @Override
    public void onStart() {
        // Java-WebSocket's selector thread can set a connection back to read-only just after a
        // worker thread queued an answer and asked to write, which leaves the answer waiting for
        // the next message on that connection. Asking again for what is still queued sends it.
        flusher.schedule(new TimerTask() {
            @Override
            public void run() {
                for (WebSocket conn : getConnections()) {
                    if (conn.isOpen() && conn.hasBufferedData()) {
                        onWriteDemand(conn);
                    }
                }
            }
        }, 20, 20);
        started.countDown();
    }
}
