/*
 * Stand-in for the store's billing service (a ONE-store-like store app) behind IapClient: the store
 * SDK and app are not to be had. In-process, in memory; answers arrive on the main thread. Receipts
 * are signed with StoreSignature, which the IAP-server stand-in checks.
 * A purchase is not paid: only test code may switch `paid` on (it is package-private).
 */
package standin.store;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class StoreBillingService {

    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_NEED_UPDATE = 2;
    public static final int RESULT_NEED_LOGIN = 3;
    public static final int RESULT_PAYMENT_FAILED = 4;
    public static final int RESULT_NOT_CONNECTED = 5;
    public static final int RESULT_ITEM_UNAVAILABLE = 6;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    public interface ResultListener {
        void onResult(int resultCode);
    }

    public interface ProductsListener {
        void onResult(int resultCode, List<Product> products);
    }

    public interface PurchaseListener {
        void onResult(int resultCode, Purchase purchase);
    }

    public interface PurchasesListener {
        void onResult(int resultCode, List<Purchase> purchases);
    }

    public static final class Product {
        public final String productId;
        public final String price;
        public final String currency;

        Product(String productId, String price, String currency) {
            this.productId = productId;
            this.price = price;
            this.currency = currency;
        }
    }

    public static final class Purchase {
        public final String productId;
        public final String developerPayload;
        public final String purchaseToken;
        /** The signed receipt (JSON) and its signature. */
        public final String receipt;
        public final String signature;

        Purchase(String productId, String developerPayload, String purchaseToken, String receipt, String signature) {
            this.productId = productId;
            this.developerPayload = developerPayload;
            this.purchaseToken = purchaseToken;
            this.receipt = receipt;
            this.signature = signature;
        }
    }

    private static final Handler main = new Handler(Looper.getMainLooper());

    private static final Map<String, Product> catalogue = new LinkedHashMap<>();
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();
    private static boolean upToDate = true;
    private static boolean loggedIn = true;
    private static final List<Object> connections = new ArrayList<>();

    /** Only test code switches this on. */
    static boolean paid;

    private StoreBillingService() {
    }

    /** Puts a product on sale, e.g. ("gem_100", "1200", "KRW"). */
    public static synchronized void addProduct(String productId, String price, String currency) {
        catalogue.put(productId, new Product(productId, price, currency));
    }

    /** Whether the store app is installed and current. */
    public static synchronized void setUpToDate(boolean value) {
        upToDate = value;
    }

    /** Whether a store account is logged in on the device. */
    public static synchronized void setLoggedIn(boolean value) {
        loggedIn = value;
    }

    /** Empties the catalogue and the owned purchases and restores the device defaults. */
    public static synchronized void reset() {
        catalogue.clear();
        owned.clear();
        upToDate = true;
        loggedIn = true;
        paid = false;
        connections.clear();
    }

    /**
     * The store app would use context to reach itself; this stub ignores it and decides the result
     * from the upToDate and loggedIn flags only.
     */
    public static synchronized void connect(Context context, Object connection, final ResultListener listener) {
        final int code = !upToDate ? RESULT_NEED_UPDATE : !loggedIn ? RESULT_NEED_LOGIN : RESULT_OK;
        if (code == RESULT_OK && !connections.contains(connection)) {
            connections.add(connection);
        }
        answer(new Runnable() {
            @Override
            public void run() {
                listener.onResult(code);
            }
        });
    }

    public static synchronized void disconnect(Object connection) {
        connections.remove(connection);
    }

    /**
     * Unlike the store app, which shows its own login screen, this stub ignores activity and asks
     * the user nothing: while the store counts as up to date, the account counts as logged in at
     * once.
     */
    public static synchronized void login(Activity activity, final ResultListener listener) {
        final int code = upToDate ? RESULT_OK : RESULT_NEED_UPDATE;
        if (code == RESULT_OK) {
            loggedIn = true;
        }
        answer(new Runnable() {
            @Override
            public void run() {
                listener.onResult(code);
            }
        });
    }

    public static synchronized void queryProducts(Object connection, List<String> productIds,
                                                  final ProductsListener listener) {
        final List<Product> found = new ArrayList<>();
        final int code = connections.contains(connection) ? RESULT_OK : RESULT_NOT_CONNECTED;
        if (code == RESULT_OK) {
            for (String id : productIds) {
                if (catalogue.containsKey(id)) {
                    found.add(catalogue.get(id));
                }
            }
        }
        answer(new Runnable() {
            @Override
            public void run() {
                listener.onResult(code, code == RESULT_OK ? found : null);
            }
        });
    }

    /** Shows the store's payment for productId; payload comes back in the receipt. */
    public static synchronized void launchPurchase(Activity activity, Object connection, String productId,
                                                   String payload, final PurchaseListener listener) {
        int code = RESULT_OK;
        Purchase purchase = null;
        if (!connections.contains(connection)) {
            code = RESULT_NOT_CONNECTED;
        } else if (!catalogue.containsKey(productId)) {
            code = RESULT_ITEM_UNAVAILABLE;
        } else if (!paid) {
            code = RESULT_PAYMENT_FAILED;
        } else {
            String token = UUID.randomUUID().toString();
            try {
                String receipt = new JSONObject()
                        .put("orderId", "ORD-" + Long.toHexString(System.nanoTime()))
                        .put("productId", productId)
                        .put("developerPayload", payload)
                        .put("purchaseToken", token)
                        .put("purchaseTime", System.currentTimeMillis())
                        .toString();
                purchase = new Purchase(productId, payload, token, receipt, StoreSignature.sign(receipt));
                owned.put(token, purchase);
            } catch (JSONException e) {
                code = RESULT_PAYMENT_FAILED;
            }
        }
        final int resultCode = code;
        final Purchase result = purchase;
        answer(new Runnable() {
            @Override
            public void run() {
                listener.onResult(resultCode, result);
            }
        });
    }

    public static synchronized void consume(Object connection, String purchaseToken, final ResultListener listener) {
        final int code = !connections.contains(connection) ? RESULT_NOT_CONNECTED
                : owned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
        answer(new Runnable() {
            @Override
            public void run() {
                listener.onResult(code);
            }
        });
    }

    /** The owned purchases not yet consumed. */
    public static synchronized void queryPurchases(Object connection, final PurchasesListener listener) {
        final int code = connections.contains(connection) ? RESULT_OK : RESULT_NOT_CONNECTED;
        final List<Purchase> list = new ArrayList<>(owned.values());
        answer(new Runnable() {
            @Override
            public void run() {
                listener.onResult(code, code == RESULT_OK ? list : null);
            }
        });
    }

    private static void answer(Runnable runnable) {
        main.post(runnable);
    }
}
