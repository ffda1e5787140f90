// Stand-in for the game platform server (see PlatformServer): one request and its answer.
package standin.platform;

import org.java_websocket.WebSocket;
import org.json.JSONObject;

public class Exchange {
    public final PlatformServer server;
    public final String api;
    /** The request body. */
    public final JSONObject body;
    private final WebSocket conn;
    private final long id;

    Exchange(PlatformServer server, WebSocket conn, long id, String api, JSONObject body) {
        this.server = server;
        this.conn = conn;
        this.id = id;
        this.api = api;
        this.body = body;
    }

    /** Makes this connection the one that pushes for the user reach. */
    public void bindUser(String userId) {
        server.bindUser(userId, conn);
    }

    public void unbindUser(String userId) {
        server.unbindUser(userId);
    }

    /** Answers success with the given result (may be null). */
    public void ok(JSONObject result) throws Exception {
        okWith(new JSONObject().putOpt("result", result));
    }

    /** Answers success with the given fields beside the header (a login answer is read whole). */
    public void okWith(JSONObject fields) throws Exception {
        send(header(true, 0, "SUCCESS"), fields);
    }

    public void fail(int code, String message) {
        fail(code, message, null);
    }

    public void fail(int code, String message, JSONObject errorData) {
        try {
            send(header(false, code, message), new JSONObject().putOpt("errorData", errorData));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject header(boolean success, int code, String message) throws Exception {
        return new JSONObject().put("isSuccessful", success).put("resultCode", code).put("resultMessage", message);
    }

    private void send(JSONObject header, JSONObject fields) throws Exception {
        JSONObject answer = new JSONObject().put("id", id).put("api", api).put("header", header);
        for (java.util.Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
            String key = keys.next();
            answer.put(key, fields.get(key));
        }
        conn.send(answer.toString());
    }
}
