/*
 * Stand-in for the IAP ("Mobill") server, which NEIAP (com.milevo.mobill) and the legacy IAP chain
 * talk to. An HTTP server on loopback, serving the path table com.milevo.mobill.api.core.InAppApi
 * and answering {"code", "message", "result"}; code 0 is success. Apps, items and payments live
 * in memory.
 *
 * Checks kept in force: a payment must have been reserved here (in the same market) by the same
 * user; a store receipt is a JSON object with productId (the reserved marketItemId),
 * developerPayload (the paymentSeq, or Base64 of a JSON object holding "paymentSeq") and
 * purchaseToken, signed with standin.store.StoreSignature; a CONSUME verification must carry the
 * receipt verified before. A verification without verifyType (a market without a signed store
 * receipt) is refused. Each successful entry of a multiple verify completes its payment.
 *
 * Use: start(0) returns the base URL to give to InAppConfiguration.setAPIHost; addApp and addItem
 * fill the console.
 */
package standin.iapserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.milevo.mobill.api.core.InAppApi;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import standin.store.StoreSignature;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class IapServer {

    public static final int UNKNOWN_APP = 3001;
    public static final int UNKNOWN_ITEM = 3002;
    public static final int BAD_REQUEST = 3003;
    public static final int UNKNOWN_PAYMENT = 3004;
    public static final int OTHER_USER = 3005;
    public static final int SIGNATURE_MISMATCH = 3006;
    public static final int RECEIPT_MISMATCH = 3007;
    public static final int WRONG_STATE = 3008;

    enum Status { RESERVED, PURCHASE_VERIFIED, COMPLETED }

    static final class App {
        String appName;
        String marketAppId;
        final List<Item> items = new ArrayList<>();
    }

    static final class Item {
        long itemSeq;
        String itemName;
        String marketId;
        String marketItemId;
        boolean inUse;
        String regYmdt;
    }

    static final class Payment {
        String paymentSeq;
        long appSeq;
        Item item;
        String marketId;
        String userKey;
        String userChannel;
        String currency;
        double price;
        Status status = Status.RESERVED;
        String receipt;
        String purchaseToken;
    }

    /** A refusal: the server code and message. */
    static final class Refusal extends Exception {
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static HttpServer server;
    private static final Map<Long, App> apps = new LinkedHashMap<>();
    private static final Map<String, Payment> payments = new LinkedHashMap<>();
    private static long paymentCounter;

    private IapServer() {
    }

    /** Starts on 127.0.0.1 (port 0: any free port) and returns the base URL. */
    public static synchronized String start(int port) throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            server.createContext("/", IapServer::handle);
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Forgets every app, item and payment. */
    public static synchronized void reset() {
        apps.clear();
        payments.clear();
    }

    public static synchronized void addApp(long appSeq, String appName, String marketAppId) {
        App app = new App();
        app.appName = appName;
        app.marketAppId = marketAppId;
        apps.put(appSeq, app);
    }

    public static synchronized void addItem(long appSeq, long itemSeq, String itemName, String marketId, String marketItemId, boolean inUse) {
        Item item = new Item();
        item.itemSeq = itemSeq;
        item.itemName = itemName;
        item.marketId = marketId;
        item.marketItemId = marketItemId;
        item.inUse = inUse;
        item.regYmdt = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        apps.get(appSeq).items.add(item);
    }

    private static Pattern pattern(InAppApi api) {
        String quoted = Pattern.quote(api.getUri()).replace("%s", "\\E([^/]+)\\Q").replace("%d", "\\E(-?\\d+)\\Q");
        return Pattern.compile(quoted);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        JsonObject answer = new JsonObject();
        try {
            JsonObject body = readBody(exchange);
            JsonElement result;
            synchronized (IapServer.class) {
                result = route(exchange.getRequestMethod(), path, exchange.getRequestURI().getRawQuery(), body);
            }
            if (result == null) {
                status = 404;
            }
            answer.addProperty("code", 0);
            answer.addProperty("message", "success");
            answer.add("result", result);
        } catch (Refusal refusal) {
            answer.addProperty("code", refusal.code);
            answer.addProperty("message", refusal.getMessage());
        } catch (RuntimeException e) {
            answer.addProperty("code", BAD_REQUEST);
            answer.addProperty("message", "bad request: " + e);
        }
        byte[] bytes = (status == 404 ? "not found" : answer.toString()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JsonElement route(String method, String path, String query, JsonObject body) throws Refusal {
        Matcher m;
        if ("GET".equals(method) && (m = pattern(InAppApi.QUERY_ITEMS).matcher(path)).matches()) {
            Map<String, String> q = parseForm(query);
            return queryItems(Long.parseLong(m.group(1)), "true".equals(q.get("isAllItem")));
        }
        if (!"POST".equals(method)) {
            return null;
        }
        if ((m = pattern(InAppApi.RESERVE).matcher(path)).matches()) {
            return reserve(m.group(1), body);
        }
        if ((m = pattern(InAppApi.MULTIPLE_VERIFY).matcher(path)).matches()) {
            return multipleVerify(m.group(1), body);
        }
        if ((m = pattern(InAppApi.VERIFY).matcher(path)).matches()) {
            return toJson(verify(m.group(1), body));
        }
        if (pattern(InAppApi.QUERY_PURCHASES).matcher(path).matches()) {
            return queryPurchases(body);
        }
        if (pattern(InAppApi.CONSUME).matcher(path).matches()) {
            return consume(body);
        }
        return null;
    }

    private static App app(long appSeq) throws Refusal {
        App app = apps.get(appSeq);
        if (app == null) {
            throw new Refusal(UNKNOWN_APP, "unknown app " + appSeq);
        }
        return app;
    }

    private static JsonObject queryItems(long appSeq, boolean allItems) throws Refusal {
        App app = app(appSeq);
        JsonArray list = new JsonArray();
        for (Item item : app.items) {
            if (!allItems && !item.inUse) {
                continue;
            }
            JsonObject each = new JsonObject();
            each.addProperty("itemSeq", item.itemSeq);
            each.addProperty("itemName", item.itemName);
            each.addProperty("marketItemId", item.marketItemId);
            if (allItems) {
                each.addProperty("marketId", item.marketId);
                each.addProperty("usingStatus", item.inUse ? "USE" : "STOP");
                each.addProperty("regYmdt", item.regYmdt);
                each.addProperty("appName", app.appName);
            }
            list.add(each);
        }
        JsonObject result = new JsonObject();
        result.addProperty("marketAppId", app.marketAppId);
        result.add("itemList", list);
        return result;
    }

    private static JsonObject reserve(String marketId, JsonObject body) throws Refusal {
        long appSeq = body.get("appSeq").getAsLong();
        long itemSeq = body.get("itemSeq").getAsLong();
        String userKey = text(body, "userKey");
        if (userKey == null || userKey.isEmpty()) {
            throw new Refusal(BAD_REQUEST, "userKey is required");
        }
        Item found = null;
        for (Item item : app(appSeq).items) {
            if (item.itemSeq == itemSeq && item.inUse && item.marketId.equals(marketId)) {
                found = item;
            }
        }
        if (found == null) {
            throw new Refusal(UNKNOWN_ITEM, "item " + itemSeq + " is not on sale in market " + marketId);
        }
        Payment payment = new Payment();
        payment.paymentSeq = new SimpleDateFormat("yyyyMMdd").format(new Date()) + String.format("%08d", ++paymentCounter);
        payment.appSeq = appSeq;
        payment.item = found;
        payment.marketId = marketId;
        payment.userKey = userKey;
        payment.userChannel = text(body, "userChannel");
        payment.currency = text(body, "currency");
        payment.price = body.has("price") ? body.get("price").getAsDouble() : 0;
        payments.put(payment.paymentSeq, payment);

        JsonObject result = new JsonObject();
        result.addProperty("paymentSeq", payment.paymentSeq);
        result.addProperty("marketItemId", found.marketItemId);
        result.addProperty("marketAppId", apps.get(appSeq).marketAppId);
        return result;
    }

    /** Checks one verification request and moves the payment on; returns the payment. */
    private static Payment verify(String marketId, JsonObject req) throws Refusal {
        Payment payment = payments.get(text(req, "paymentSeq"));
        if (payment == null || !payment.marketId.equals(marketId)) {
            throw new Refusal(UNKNOWN_PAYMENT, "unknown payment " + text(req, "paymentSeq"));
        }
        if (!payment.userKey.equals(text(req, "userKey"))) {
            throw new Refusal(OTHER_USER, "payment belongs to another user");
        }
        String receipt = text(req, "receipt");
        String verifyType = text(req, "verifyType");
        if ("CONSUME".equals(verifyType)) {
            if (payment.status == Status.RESERVED) {
                throw new Refusal(WRONG_STATE, "purchase not verified yet");
            }
            if (!payment.receipt.equals(receipt)) {
                throw new Refusal(RECEIPT_MISMATCH, "receipt does not match the verified purchase");
            }
            payment.status = Status.COMPLETED;
        } else if ("PURCHASE".equals(verifyType)) {
            if (!StoreSignature.verify(receipt, text(req, "signature"))) {
                throw new Refusal(SIGNATURE_MISMATCH, "signature does not match the receipt");
            }
            checkReceipt(payment, receipt);
            if (payment.status == Status.COMPLETED) {
                throw new Refusal(WRONG_STATE, "payment already completed");
            }
            if (payment.status == Status.PURCHASE_VERIFIED && !payment.receipt.equals(receipt)) {
                throw new Refusal(RECEIPT_MISMATCH, "another receipt was verified for this payment");
            }
            payment.receipt = receipt;
            payment.status = Status.PURCHASE_VERIFIED;
        } else {
            throw new Refusal(SIGNATURE_MISMATCH, "no signed store receipt to verify");
        }
        return payment;
    }

    private static void checkReceipt(Payment payment, String receipt) throws Refusal {
        JsonObject json;
        try {
            json = JsonParser.parseString(receipt).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Refusal(RECEIPT_MISMATCH, "receipt is not a store receipt");
        }
        if (!payment.item.marketItemId.equals(text(json, "productId")) || !payloadMatches(text(json, "developerPayload"), payment.paymentSeq)) {
            throw new Refusal(RECEIPT_MISMATCH, "receipt does not match payment " + payment.paymentSeq);
        }
        payment.purchaseToken = text(json, "purchaseToken");
    }

    private static boolean payloadMatches(String payload, String paymentSeq) {
        if (payload == null) {
            return false;
        }
        if (payload.equals(paymentSeq)) {
            return true;
        }
        try {
            String decoded = new String(Base64.getMimeDecoder().decode(payload), StandardCharsets.UTF_8);
            return paymentSeq.equals(text(JsonParser.parseString(decoded).getAsJsonObject(), "paymentSeq"));
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static JsonArray multipleVerify(String marketId, JsonObject body) {
        JsonArray result = new JsonArray();
        for (JsonElement element : body.getAsJsonArray("verfiyPaymentList")) {
            JsonObject req = element.getAsJsonObject();
            JsonObject each;
            try {
                Payment payment = verify(marketId, req);
                // The game gets the item from this answer: the payment is complete.
                payment.status = Status.COMPLETED;
                each = toJson(payment);
                each.addProperty("code", 0);
                each.addProperty("consumeNecessity", "PURCHASE".equals(text(req, "verifyType")));
            } catch (Refusal refusal) {
                each = new JsonObject();
                each.addProperty("code", refusal.code);
                each.addProperty("message", refusal.getMessage());
                each.addProperty("consumeNecessity", false);
                each.addProperty("paymentSeq", text(req, "paymentSeq"));
            }
            result.add(each);
        }
        return result;
    }

    private static JsonArray queryPurchases(JsonObject body) {
        long appSeq = body.get("appSeq").getAsLong();
        JsonArray result = new JsonArray();
        for (Payment payment : payments.values()) {
            if (payment.appSeq == appSeq && payment.status == Status.PURCHASE_VERIFIED
                    && payment.userKey.equals(text(body, "userKey"))
                    && String.valueOf(payment.userChannel).equals(text(body, "userChannel"))) {
                result.add(toJson(payment));
            }
        }
        return result;
    }

    private static JsonObject consume(JsonObject body) throws Refusal {
        Payment payment = payments.get(text(body, "paymentSeq"));
        if (payment == null) {
            throw new Refusal(UNKNOWN_PAYMENT, "unknown payment " + text(body, "paymentSeq"));
        }
        if (!payment.userKey.equals(text(body, "userKey"))) {
            throw new Refusal(OTHER_USER, "payment belongs to another user");
        }
        if (payment.status != Status.PURCHASE_VERIFIED) {
            throw new Refusal(WRONG_STATE, "payment is " + payment.status);
        }
        payment.status = Status.COMPLETED;
        return toJson(payment);
    }

    private static JsonObject toJson(Payment payment) {
        JsonObject json = new JsonObject();
        json.addProperty("paymentSeq", payment.paymentSeq);
        json.addProperty("itemSeq", payment.item.itemSeq);
        json.addProperty("marketItemId", payment.item.marketItemId);
        json.addProperty("price", payment.price);
        json.addProperty("currency", payment.currency);
        json.addProperty("purchaseToken", payment.purchaseToken);
        return json;
    }

    private static String text(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static JsonObject readBody(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) > 0) {
                buffer.write(chunk, 0, n);
            }
        }
        String text = buffer.toString("UTF-8").trim();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (text.isEmpty()) {
            return new JsonObject();
        }
        if (type != null && type.contains("json")) {
            return JsonParser.parseString(text).getAsJsonObject();
        }
        JsonObject form = new JsonObject();
        for (Map.Entry<String, String> entry : parseForm(text).entrySet()) {
            form.addProperty(entry.getKey(), entry.getValue());
        }
        return form;
    }

    private static Map<String, String> parseForm(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        if (text == null) {
            return map;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }
}
