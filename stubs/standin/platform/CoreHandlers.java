// Stand-in for the game platform server (see PlatformServer): launching info, launching status
// and heartbeat, with the stand-in settings that switch the launching status.
package standin.platform;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Answers launching info, launching status and heartbeat from static state in this process rather
 * than from a live platform, once install has registered the three handlers. The info lists each
 * provider given to putIdP, with a client id and secret computed from the app id. It also carries
 * a data: page as its customer-centre URL and the status last set by setLaunchingStatus.
 * Heartbeats are only counted, by user id.
 */
public class CoreHandlers {
    public static final String LAUNCHING_INFO = "launching.info";
    public static final String LAUNCHING_STATUS = "launching.status";
    public static final String HEARTBEAT = "session.heartbeat";

    private static volatile int statusCode = 200;
    private static volatile String statusMessage = "IN_SERVICE";
    /** IdP console entries by provider name: the additional JSON text. */
    private static final Map<String, String> idps = new ConcurrentHashMap<>();
    /** Heartbeats received, by user id. */
    public static final Map<String, Integer> heartbeats = new ConcurrentHashMap<>();

    /** Stand-in setting: 200 in service, 300 update required, 303 maintenance, ... */
    public static void setLaunchingStatus(int code, String message) {
        statusCode = code;
        statusMessage = message;
    }

    /** Adds a provider to the IdP console that the launching info carries. */
    public static void putIdP(String providerName, String additionalJson) {
        idps.put(providerName, additionalJson);
    }

    public static void install(PlatformServer server) {
        server.register(LAUNCHING_INFO, new PlatformServer.Handler() {
            @Override
            public void handle(Exchange ex) throws Exception {
                String appId = ex.body.optString("appId");
                if (appId.isEmpty()) {
                    ex.fail(400, "appId is missing.");
                    return;
                }
                String appVersion = ex.body.optString("appVersion");
                String storeCode = ex.body.optString("storeCode");
                JSONObject idP = new JSONObject();
                for (Map.Entry<String, String> e : idps.entrySet()) {
                    idP.put(e.getKey(), new JSONObject()
                            .put("clientId", appId + "." + e.getKey())
                            .put("clientSecret", Integer.toHexString((appId + e.getKey()).hashCode()))
                            .put("additional", e.getValue()));
                }
                String page = "<html><body><h1>Customer Centre</h1><p>" + appId + " " + appVersion
                        + " " + storeCode + "</p></body></html>";
                ex.ok(new JSONObject()
                        .put("status", status())
                        .put("app", new JSONObject()
                                .put("appId", appId)
                                .put("appVersion", appVersion)
                                .put("storeCode", storeCode)
                                .put("csUrl", "data:text/html," + page.replace(" ", "%20"))
                                .put("idP", idP)));
            }
        });
        server.register(LAUNCHING_STATUS, new PlatformServer.Handler() {
            @Override
            public void handle(Exchange ex) throws Exception {
                ex.ok(status());
            }
        });
        server.register(HEARTBEAT, new PlatformServer.Handler() {
            @Override
            public void handle(Exchange ex) throws Exception {
                String userId = ex.body.optString("userId");
                Integer count = heartbeats.get(userId);
                heartbeats.put(userId, count == null ? 1 : count + 1);
                ex.ok(new JSONObject().put("userId", userId));
            }
        });
    }

    private static JSONObject status() throws Exception {
        return new JSONObject().put("code", statusCode).put("message", statusMessage);
    }
}
