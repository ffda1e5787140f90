/*
 * Stand-in for the IAP log collector, the outside HTTP server the IAP logger posts its batches to
 * (POST <base>/v2/log). It listens on loopback and keeps every log it accepts.
 */
package standin.collector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

public final class LogCollectorServer {
    private static HttpServer sServer;
    private static final List<String> sReceived = new ArrayList<>();
    private static int sRequestCount;

    private LogCollectorServer() {
    }

    /**
     * Starts an empty collector on a free loopback port (stopping one already running) and returns
     * its base address, the value for CollectorRealUrl.setBaseUrl.
     */
    public static synchronized String start() throws IOException {
        stop();
        sReceived.clear();
        sRequestCount = 0;
        sServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        sServer.createContext("/", LogCollectorServer::handle);
        sServer.start();
        return "http://127.0.0.1:" + sServer.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (sServer != null) {
            sServer.stop(0);
            sServer = null;
        }
    }

    /** Every log accepted so far, as JSON text, in arrival order. */
    public static synchronized List<String> received() {
        return new ArrayList<>(sReceived);
    }

    /** Number of requests answered, accepted or not. */
    public static synchronized int requestCount() {
        return sRequestCount;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String body = read(exchange.getRequestBody());
        int code;
        String answer;
        synchronized (LogCollectorServer.class) {
            sRequestCount++;
            if (!"POST".equals(exchange.getRequestMethod()) || !"/v2/log".equals(exchange.getRequestURI().getPath())) {
                code = 404;
                answer = "";
            } else {
                code = 200;
                answer = accept(body);
            }
        }
        byte[] bytes = answer.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** Keeps the logs of a JSON array and answers one result per log; anything else fails. */
    private static String accept(String body) {
        JSONArray results = new JSONArray();
        boolean successful;
        try {
            JSONArray logs = new JSONArray(body);
            List<String> batch = new ArrayList<>();
            for (int i = 0; i < logs.length(); i++) {
                batch.add(logs.getJSONObject(i).toString());
                results.put(result(true, 0, "SUCCESS"));
            }
            sReceived.addAll(batch);
            successful = true;
        } catch (JSONException e) {
            successful = false;
        }
        try {
            return new JSONObject()
                    .put("header", successful ? result(true, 0, "SUCCESS") : result(false, 400, "INVALID_LOG"))
                    .put("body", new JSONObject().put("data", new JSONObject().put("resultList", results)))
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject result(boolean successful, int code, String message) throws JSONException {
        return new JSONObject().put("isSuccessful", successful).put("resultCode", code).put("resultMessage", message);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
