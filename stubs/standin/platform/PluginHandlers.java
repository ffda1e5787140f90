// Stand-in for the game platform server's analytics records and its kickout push (see
// PlatformServer): records what the SDK sends with a live session's token and pushes a kickout to a user.
package standin.platform;

import org.json.JSONObject;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class PluginHandlers {
    /** Every analytics record received, in order, each with its "api". */
    public static final List<JSONObject> records = new CopyOnWriteArrayList<>();

    public static void install(PlatformServer server) {
        PlatformServer.Handler record = new PlatformServer.Handler() {
            @Override
            public void handle(Exchange exchange) throws Exception {
                if (AuthHandlers.session(exchange) == null) {
                    return;
                }
                records.add(new JSONObject(exchange.body.toString()).put("api", exchange.api));
                exchange.ok(null);
            }
        };
        server.register("analytics.setGameUserData", record);
        server.register("analytics.setLevelUpData", record);
    }

    /** The analytics records received so far, as one JSON array text. */
    public static String records() {
        return records.toString();
    }

    /**
     * Pushes a kickout that logs the user out, disconnects and stops the heartbeat, with or
     * without the alert; false when the user has no open connection.
     */
    public static boolean kickout(String userId, boolean popup, String message) throws Exception {
        JSONObject texts = new JSONObject().put("en", new JSONObject().put("title", "Notice").put("message", message));
        JSONObject push = new JSONObject()
                .put("type", "kickout")
                .put("stamp", UUID.randomUUID().toString())
                .put("isPopup", popup)
                .put("isLogout", true)
                .put("isDisconnect", true)
                .put("isStopHeartbeat", true)
                .put("popup", new JSONObject().put("defaultLanguage", "en").put("messages", texts));
        return PlatformServer.instance.push(userId, push);
    }
}
