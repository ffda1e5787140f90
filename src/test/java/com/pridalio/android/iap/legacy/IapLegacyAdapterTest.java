/*
 * Exercises the legacy in-app purchase adapter end to end under Robolectric, against a local IAP
 * server and a scripted store billing service. setUp registers app 7 with three items, of which
 * only gem_100 is both flagged true and priced in the store. It then registers app, market, phase
 * and user on the instance held in InAppPurchases.InAppPurchase, which every test reuses. Each
 * callback factory clears got and returns a lambda that fills it. await pumps the main looper
 * until got is set, and screen starts the activity the adapter launched so that its flow can run.
 */
package com.pridalio.android.iap.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.milevo.mobill.api.core.InAppConfiguration;
import com.milevo.mobill.api.core.InAppServer;
import com.pridalio.android.iap.IapClient;
import com.pridalio.android.iap.InAppPurchase;
import com.pridalio.android.iap.InAppPurchases;
import com.pridalio.android.iap.mobill.MobillClient;
import com.pridalio.android.iap.mobill.MobillResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.iapserver.IapServer;
import standin.store.StoreBillingService;

@RunWith(RobolectricTestRunner.class)
public class IapLegacyAdapterTest {

    private final InAppPurchase iap = InAppPurchases.InAppPurchase;
    private Activity host;
    /** The last callback's (JSON, exception) pair. */
    private Object[] got;

    @Before
    public void setUp() throws Exception {
        InAppConfiguration.setAPIHost(IapServer.start(0));
        // Reset after start, so apps and items from an earlier test do not remain on the server.
        IapServer.reset();
        IapServer.addApp(7, "Demo", "APP7");
        IapServer.addItem(7, 1001, "Gem 100", "ONESTORE", "gem_100", true);
        IapServer.addItem(7, 1002, "Old pack", "ONESTORE", "old_pack", false);
        IapServer.addItem(7, 1003, "Not in store", "ONESTORE", "gone", true);
        StoreBillingService.reset();
        StoreBillingService.addProduct("gem_100", "1200", "KRW");
        iap.registerAppId(7);
        iap.registerMarketId("ONESTORE");
        iap.registerServerPhase(InAppServer.ALPHA);
        iap.registerUserId("user1");
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * The three factories differ only in the callback type they return; each clears got first, so
     * await waits for this call's answer and not a stale one.
     */
    private InAppPurchase.ItemListCallback list() {
        got = null;
        return (result, e) -> got = new Object[] {result, e};
    }

    private InAppPurchase.PurchaseCallback one() {
        got = null;
        return (result, e) -> got = new Object[] {result, e};
    }

    private InAppPurchase.IncompletePurchasesCallback incomplete() {
        got = null;
        return (result, e) -> got = new Object[] {result, e};
    }

    private Object[] await() throws InterruptedException {
        // Stops at the first non-null got or after 3000 rounds of about 10 ms. On timeout it
        // returns null, so callers that index the result fail with a NullPointerException rather
        // than an assertion.
        for (int i = 0; i < 3000 && got == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return got;
    }

    private int code(Object[] result) {
        // Assumes the callback reported an InAppPurchaseException in the second slot; any other
        // outcome throws instead of returning a code.
        return ((com.pridalio.android.iap.exception.InAppPurchaseException) result[1]).getErrorCode();
    }

    private <T extends Activity> ActivityController<T> screen(Class<T> type) {
        // Takes the next activity the host started, asserts its class, and builds the screen from
        // that same intent, so the extras the adapter put there reach it.
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Answers the store login prompt. */
    private void answer(int button) {
        // The first idle lets the prompt appear, the click picks the button, and the second idle
        // runs whatever the button posted.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pay(boolean paid) throws Exception {
        // Sets the private static paid flag of StoreBillingService by reflection; with true, the
        // next store purchase goes through as paid.
        java.lang.reflect.Field field = StoreBillingService.class.getDeclaredField("paid");
        field.setAccessible(true);
        field.set(null, paid);
    }

    /** A paid store purchase of gem_100 for a payment reserved on the server, not yet consumed. */
    private StoreBillingService.Purchase storePurchase(String payload) throws Exception {
        MobillClient server = InAppConfig.getInstance().getMobillClient(host);
        // A null payload reserves a real payment for item 1001 at 1200 KRW and uses its
        // paymentSeq. A given payload such as "999" skips the reservation, giving a purchase the
        // server never reserved.
        if (payload == null) {
            got = null;
            server.reserve("1001", "user1", "KRW", "1200", r -> got = new Object[] {r});
            payload = ((JSONObject) ((MobillResponse) await()[0]).getResult()).getString("paymentSeq");
        }
        pay(true);
        // A plain Object serves as the connection token, passed to both connect and
        // launchPurchase.
        Object connection = new Object();
        StoreBillingService.connect(host, connection, code -> { });
        got = null;
        StoreBillingService.launchPurchase(host, connection, "gem_100", payload, (code, p) -> got = new Object[] {p});
        // paid is turned off again right after launchPurchase, before waiting, so it does not stay
        // on for the rest of the test.
        pay(false);
        return (StoreBillingService.Purchase) await()[0];
    }

    @Test
    public void settingsAreUsedByTheRequests() throws Exception {
        // Debug mode is left on. The query with app 8 must fail with the server's unknown-app
        // message, which shows that the registered app id is the one sent.
        iap.setDebugMode(true);
        iap.registerAppId(8);
        iap.queryTCConsoleItems(host, list());
        assertTrue(((Exception) await()[1]).getMessage().contains("unknown app 8"));
        iap.registerAppId(7);
        // With market OTHER, the console list still returns all three items, while the purchase of
        // 1001 fails because it is not on sale in that market.
        iap.registerMarketId("OTHER");
        iap.queryTCConsoleItems(host, list());
        assertEquals(3, ((JSONArray) await()[0]).length());
        iap.requestPurchase(host, 1001, one());
        screen(IapServicePurchaseActivity.class);
        assertTrue(((Exception) await()[1]).getMessage().contains("not on sale in market OTHER"));
    }

    @Test
    public void queryItemsJoinsStorePricesAfterStoreLogin() throws Exception {
        // With the store logged out, the query shows a login prompt. Accepting it starts the login
        // screen, and the joined list keeps only gem_100, the one item that is in use and priced
        // in the store.
        StoreBillingService.setLoggedIn(false);
        iap.queryItems(host, list());
        answer(AlertDialog.BUTTON_POSITIVE);
        screen(IapServiceLoginActivity.class);
        JSONArray items = (JSONArray) await()[0];
        assertNull(got[1]);
        assertEquals(1, items.length());
        JSONObject item = items.getJSONObject(0);
        assertEquals(1001, item.getLong("itemSeq"));
        assertEquals("gem_100", item.getString("marketItemId"));
        assertEquals(1200.0, item.getDouble("price"), 0);
        assertEquals("KRW", item.getString("currency"));
    }

    @Test
    public void consoleItemsAndServerPurchases() throws Exception {
        iap.queryTCConsoleItems(host, list());
        // Index 1 is Old pack only because the server returns items in the order they were added
        // in setUp.
        JSONObject old = ((JSONArray) await()[0]).getJSONObject(1);
        assertEquals("Old pack", old.getString("itemName"));
        assertEquals("STOP", old.getString("usingStatus"));
        assertEquals("Demo", old.getString("appName"));

        // A purchase the server verified but that was never consumed.
        StoreBillingService.Purchase purchase = storePurchase(null);
        got = null;
        // paymentSeq is the purchase's developer payload, which storePurchase set to the reserved
        // paymentSeq; verifying without consuming leaves one unconsumed payment for queryPurchases
        // to list.
        InAppConfig.getInstance().getMobillClient(host).verify(new JSONObject().put("verifyType", "PURCHASE")
                .put("paymentSeq", purchase.developerPayload).put("userKey", "user1").put("userChannel", "GF")
                .put("receipt", purchase.receipt).put("signature", purchase.signature), r -> got = new Object[] {r});
        await();
        got = null;
        iap.queryPurchases(host, (result, e) -> got = new Object[] {result, e});
        JSONArray payments = (JSONArray) await()[0];
        assertEquals(1, payments.length());
        assertEquals(purchase.developerPayload, payments.getJSONObject(0).getString("paymentSeq"));
        assertEquals(purchase.purchaseToken, payments.getJSONObject(0).getString("purchaseToken"));
    }

    @Test
    public void requestPurchaseUnpaidFailsPaidIsVerifiedAndConsumed() throws Exception {
        // Before pay(true), the purchase answers with no payment and code 109, and the purchase
        // screen finishes.
        iap.requestPurchase(host, 1001, one());
        ActivityController<IapServicePurchaseActivity> screen = screen(IapServicePurchaseActivity.class);
        await();
        assertNull(got[0]);
        assertEquals(109, code(got));
        assertTrue(screen.get().isFinishing());

        pay(true);
        iap.requestPurchase(host, 1001, one());
        screen(IapServicePurchaseActivity.class);
        JSONObject payment = (JSONObject) await()[0];
        assertNull(got[1]);
        assertEquals(1001, payment.getLong("itemSeq"));
        assertEquals(1200.0, payment.getDouble("price"), 0);
        assertEquals("KRW", payment.getString("currency"));
        // Consumed in the store: nothing is left to finish.
        iap.processesIncompletePurchases(host, incomplete());
        assertEquals(0, ((JSONObject) await()[0]).getJSONArray("successList").length());
    }

    @Test
    public void incompletePurchasesAreSortedIntoSuccessAndFail() throws Exception {
        // One purchase carries a reserved paymentSeq and the other carries "999", which the server
        // never reserved; processing sorts them into successList and failList by paymentSeq.
        StoreBillingService.Purchase good = storePurchase(null);
        storePurchase("999");
        iap.processesIncompletePurchases(host, incomplete());
        JSONObject result = (JSONObject) await()[0];
        JSONArray success = result.getJSONArray("successList");
        assertEquals(1, success.length());
        assertEquals(good.developerPayload, success.getJSONObject(0).getString("paymentSeq"));
        assertEquals("999", result.getJSONArray("failList").getJSONObject(0).getString("paymentSeq"));
        // The verified one was consumed and completed: the server holds nothing unconsumed.
        got = null;
        iap.queryPurchases(host, (r, e) -> got = new Object[] {r, e});
        assertEquals(0, ((JSONArray) await()[0]).length());
    }

    @Test
    public void notRegisteredAndInProgressAreRefused() throws Exception {
        // With no user id, each of the three calls answers 101 at once, so got is read without
        // await.
        iap.registerUserId(null);
        iap.requestPurchase(host, 1001, one());
        assertEquals(101, code(got));
        iap.processesIncompletePurchases(host, incomplete());
        assertEquals(101, code(got));
        iap.queryPurchases(host, (r, e) -> got = new Object[] {r, e});
        assertEquals(101, code(got));

        iap.registerUserId("user1");
        // The first request stays pending because its screen is not started yet. Meanwhile the
        // second purchase and the incomplete-purchase run are refused with 117. Starting the
        // screen afterwards lets the first request finish with 109.
        iap.requestPurchase(host, 1001, (r, e) -> got = new Object[] {r, e});
        iap.requestPurchase(host, 1001, one());
        assertEquals(117, code(got));
        iap.processesIncompletePurchases(host, incomplete());
        assertEquals(117, code(got));
        got = null;
        screen(IapServicePurchaseActivity.class);
        assertEquals(109, code(await()));
    }

    @Test
    public void purchaseScreenClosedEarlyReportsForcedTerminationOnce() throws Exception {
        pay(true);
        iap.requestPurchase(host, 1001, one());
        // Destroying the screen before it answers reports 118 at once, without await.
        screen(IapServicePurchaseActivity.class).pause().stop().destroy();
        assertEquals(118, code(got));
        // The flag was cleared: the next purchase runs, and the closed screen's late answer does
        // not reach its callback.
        iap.requestPurchase(host, 1001, one());
        screen(IapServicePurchaseActivity.class);
        assertNull(await()[1]);
    }

    @Test
    public void purchaseScreenWithoutUserOrProductAnswersOnceAndCloses() {
        int[] answers = {0};
        // Registered directly in CallbackRegistry, bypassing the adapter, so it counts every
        // answer the screen gives.
        CallbackRegistry.getInstance().register((IapClient.PurchaseCallback) (result, paymentInfo) -> answers[0]++);
        // An empty user id and a missing product seq each make the screen finish during setup. Two
        // screens must give exactly 2 answers, so destroying them adds none.
        for (String[] extras : new String[][] {{"", "1001"}, {"user1", null}}) {
            Intent intent = new Intent(host, IapServicePurchaseActivity.class)
                    .putExtra(IapServicePurchaseActivity.EXTRA_USER_ID, extras[0])
                    .putExtra(IapServicePurchaseActivity.EXTRA_PRODUCT_SEQ, extras[1]);
            ActivityController<IapServicePurchaseActivity> screen = Robolectric.buildActivity(IapServicePurchaseActivity.class, intent).setup();
            assertTrue(screen.get().isFinishing());
            screen.pause().stop().destroy();
        }
        assertEquals(2, answers[0]);
    }

    @Test
    public void storeNeedingLoginOrUpdate() throws Exception {
        StoreBillingService.setLoggedIn(false);
        iap.queryItems(host, list());
        // Declining the login prompt gives 202 for the query, and the purchase screen started
        // afterwards reports the same 202.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(202, code(await()));
        // The purchase screen reports the init error instead of hanging.
        iap.requestPurchase(host, 1001, one());
        screen(IapServicePurchaseActivity.class);
        assertEquals(202, code(await()));

        // With the store out of date, the incomplete-purchase run answers 201 and shows no dialog.
        // ShadowAlertDialog.reset clears the earlier prompt, so the null check only sees new
        // dialogs.
        StoreBillingService.setUpToDate(false);
        ShadowAlertDialog.reset();
        iap.processesIncompletePurchases(host, incomplete());
        assertEquals(201, code(await()));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
