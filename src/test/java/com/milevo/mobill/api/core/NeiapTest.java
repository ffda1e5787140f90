/*
 * Tests the NEIAP purchase API against an in-process IAP server and store billing service. setUp
 * clears NEIAP's static state, registers app 1000 with items 11 to 13 plus app 999 on the server,
 * offers only gem_10 in the store and writes app id 1000 and market GG into the manifest metadata.
 * Each test calls NEIAP, waits through await for the callback recorded in a Calls object, then
 * checks the result, the local purchase log by status and the store's unconsumed purchases.
 */
package com.milevo.mobill.api.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;
import com.android.vending.billing.PaidStore;
import com.google.gson.Gson;
import com.milevo.common.INECallback;
import com.milevo.common.INEResult;
import com.milevo.mobill.api.exception.InAppExceptionType;
import com.milevo.mobill.api.internal.PurchaseLogDaoHelperFactory;
import com.milevo.mobill.api.internal.RepositoryMaster;
import com.milevo.mobill.api.model.Payload;
import com.milevo.mobill.api.model.PurchaseLog;
import com.milevo.mobill.api.model.PurchaseStatus;
import com.milevo.mobill.api.model.UserChannel;
import com.milevo.mobill.api.model.UserSession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.iapserver.IapServer;
import standin.store.StoreSignature;

@RunWith(RobolectricTestRunner.class)
public class NeiapTest {

    /** Records every callback. */
    static class Calls implements INECallback {
        /**
         * results and data fill in callback order, so index 0 is the first callback; last() throws
         * if none came yet.
         */
        final List<InAppResult> results = new ArrayList<>();
        final List<Object> data = new ArrayList<>();

        @Override
        public void onCallback(INEResult result, Object callbackData) {
            results.add((InAppResult) result);
            data.add(callbackData);
        }

        InAppResult last() {
            return results.get(results.size() - 1);
        }

        /** Checks the last result's error code, and more of its text. */
        void assertLast(InAppExceptionType type, String more) {
            String shown = last().toString();
            // The code is matched with its leading space and trailing comma, so code 11 cannot
            // match inside 118; an empty more matches any text.
            assertTrue(shown, shown.contains(" errorCode=" + type.getErrorCode() + ",") && shown.contains(more));
        }
    }

    private Application app;
    private Activity host;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET);
        // NEIAP.mMobill, RepositoryMaster.mOpenHelper and the configuration's userSession are
        // static and outlive a test, so reflection clears them and each test starts unregistered.
        setStatic(NEIAP.class, "mMobill", null);
        setStatic(RepositoryMaster.class, "mOpenHelper", null);
        Field session = InAppConfigurationManager.class.getDeclaredField("userSession");
        session.setAccessible(true);
        session.set(InAppConfigurationManager.getInstance(), null);
        // Clearing the dynamic-registration flags makes the configuration read app id, market and
        // server from metadata again, not from an earlier test's register calls.
        InAppConfiguration.isDynamicallyRegisteredAppId = false;
        InAppConfiguration.isDynamicallyRegisteredMarketId = false;
        InAppConfiguration.isDynamicallyRegisteredServerPhase = false;

        // The host returned by start becomes the API host, and reset drops server data left by an
        // earlier test.
        InAppConfiguration.setAPIHost(IapServer.start(0));
        IapServer.reset();
        IapServer.addApp(1000, "Game", "com.example.game");
        // Item 12 is added with false as its last argument, which queryItems treats as not on
        // sale.
        IapServer.addItem(1000, 11, "Gem", "GG", "gem_10", true);
        IapServer.addItem(1000, 12, "Old", "GG", "old_1", false);
        IapServer.addItem(1000, 13, "Ruby", "GG", "ruby_5", true);
        IapServer.addApp(999, "Other", "com.example.other");
        InAppBillingService.reset();
        // Only gem_10 gets store details, so ruby_5 drops out of queryItems; its 990000 is
        // reported as price 0.99, a millionth of a unit each.
        InAppBillingService.addProduct("gem_10", "$0.99", 990000, "USD");
        PaidStore.set(false);

        Bundle metaData = new Bundle();
        metaData.putInt("com.pridalio.iap.appId", 1000);
        metaData.putString("com.pridalio.iap.market", "GG");
        // Writes the metadata NEIAP reads for app id and market;
        // registeredSettingsOverrideManifest replaces it with other values.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        PaidStore.set(false);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 2000 times with 10 ms sleeps, about 20 s plus looper time, idling the main
        // looper each round so callbacks posted to it run; a last idle and check fail with timed
        // out.
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    private Calls call(String api) throws InterruptedException {
        Calls calls = new Calls();
        switch (api) {
            // Any name other than items, console and process, such as query, calls
            // queryIncompletePurchases.
            case "items": NEIAP.queryItems(host, calls); break;
            case "console": NEIAP.queryTCConsoleItems(host, calls); break;
            case "process": NEIAP.processesIncompletePurchases(host, calls); break;
            default: NEIAP.queryIncompletePurchases(host, calls);
        }
        await(() -> !calls.results.isEmpty());
        return calls;
    }

    /** Buys item 11 as u1 up to the store screen; with a paid store, waits for its result. */
    private ActivityController<IAPActivity> buy(Calls calls, Intent[] storeResult) throws InterruptedException {
        // The user u1 registered here is the session that logs() and verifiedOnServer() look up.
        NEIAP.registerUserId("u1");
        NEIAP.requestPurchase(host, NEIAP.createItem(11, "USD", 0.99f), calls);
        // requestPurchase only starts IAPActivity from host, so the test builds it from that
        // intent to run it.
        Intent started = shadowOf(host).getNextStartedActivity();
        ActivityController<IAPActivity> controller = Robolectric.buildActivity(IAPActivity.class, started).setup();
        if (storeResult != null) {
            storeResult[0] = null;
            // The assignment inside the condition keeps the store's buy result once it exists; a
            // callback arriving first, as on a failure, also ends the wait and leaves
            // storeResult[0] null.
            await(() -> storeResult[0] != null || (storeResult[0] = InAppBillingService.takeBuyResult()) != null || !calls.results.isEmpty());
        } else {
            await(() -> !calls.results.isEmpty());
        }
        return controller;
    }

    private static List<PurchaseLog> logs(PurchaseStatus status) {
        return PurchaseLogDaoHelperFactory.createInstance().getListBy(status, new UserSession("u1"));
    }

    /** True once the IAP server lists a verified, unconsumed purchase of u1. */
    private static boolean verifiedOnServer() {
        try {
            // Posts the query for appSeq 1000, channel GF and user u1 straight to the server,
            // bypassing NEIAP, and counts a purchase as present when the reply text contains
            // paymentSeq.
            HttpURLConnection c = (HttpURLConnection) new URL(InAppConfiguration.getAPIHost() + InAppApi.QUERY_PURCHASES.getUri()).openConnection();
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.getOutputStream().write("{\"appSeq\":1000,\"userChannel\":\"GF\",\"userKey\":\"u1\"}".getBytes("UTF-8"));
            return new String(c.getInputStream().readAllBytes(), "UTF-8").contains("paymentSeq");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String paymentSeqOf(Intent storeResult) throws Exception {
        // The purchase data carries the developer payload as Base64 JSON, and decoding it into
        // Payload gives the paymentSeq the purchase was started with.
        String payload = new JSONObject(storeResult.getStringExtra("INAPP_PURCHASE_DATA")).getString("developerPayload");
        return new Gson().fromJson(new String(Base64.getMimeDecoder().decode(payload), "UTF-8"), Payload.class).getPaymentSeq();
    }

    @Test
    public void registeredSettingsOverrideManifest() throws Exception {
        Bundle metaData = new Bundle();
        metaData.putInt("com.pridalio.iap.appId", 999);
        metaData.putString("com.pridalio.iap.market", "LOCAL");
        metaData.putString("com.pridalio.iap.server", "ALPHA");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        // Values registered next must win over the 999, LOCAL and ALPHA metadata just set: the
        // query must see app 1000 and market GG, and isRelease is true after registering BETA.
        assertTrue(NEIAP.registerUserId("u1").isSuccess());
        NEIAP.registerAppId(1000L);
        NEIAP.registerMarketId("GG");
        NEIAP.registerServerPhase(InAppServer.BETA);

        Calls calls = call("console");
        assertTrue(calls.last().isSuccess());
        InAppConfigurationManager config = InAppConfigurationManager.getInstance();
        assertEquals(1000, config.getAppId());
        assertEquals(InAppMarket.GG, config.getMarket());
        assertTrue(config.isRelease());
        assertEquals("u1", config.getUserSession().getUserId());
        // The callback data is the server's JSONArray of console items, with Gem first.
        assertEquals("Gem", ((JSONArray) calls.data.get(0)).getJSONObject(0).getString("itemName"));
    }

    @Test
    public void queryItemsGivesServerItemsWithStorePrices() throws Exception {
        Calls calls = call("items");
        assertTrue(calls.last().isSuccess());
        JSONArray items = (JSONArray) calls.data.get(0);
        assertEquals(1, items.length()); // old_1 is not on sale, ruby_5 has no store details
        JSONObject gem = items.getJSONObject(0);
        assertEquals(11, gem.getLong("itemSeq"));
        assertEquals("gem_10", gem.getString("marketItemId"));
        // 0.99 comes from the store's 990000 with currency USD, and localizedPrice is the store's
        // text unchanged.
        assertEquals(0.99, gem.getDouble("price"), 1e-6);
        assertEquals("USD", gem.getString("currency"));
        assertEquals("$0.99", gem.getString("localizedPrice"));
    }

    @Test
    public void queryTCConsoleItemsGivesAllConsoleItems() throws Exception {
        JSONArray items = (JSONArray) call("console").data.get(0);
        // Unlike queryItems, the console list keeps all three items, including item 12 at index 1
        // with status STOP.
        assertEquals(3, items.length());
        assertEquals("STOP", items.getJSONObject(1).getString("usingStatus"));
        assertEquals("Game", items.getJSONObject(1).getString("appName"));
    }

    @Test
    public void unpaidPurchaseEndsWithPurchaseError() throws Exception {
        Calls calls = new Calls();
        ActivityController<IAPActivity> controller = buy(calls, null);
        assertEquals(1, calls.results.size());
        // With the store unpaid exactly one callback arrives, IAPActivity finishes and no
        // PURCHASED log is left.
        calls.assertLast(InAppExceptionType.INAPP_PURCHASE_ERROR, "");
        assertTrue(controller.get().isFinishing());
        assertTrue(logs(PurchaseStatus.PURCHASED).isEmpty());
    }

    // Paid (test switch), with the store result through IAPActivity.onActivityResult
    @Test
    public void paidPurchaseVerifiesConsumesAndDeletesLog() throws Exception {
        PaidStore.set(true);
        Calls calls = new Calls();
        Intent[] storeResult = new Intent[1];
        ActivityController<IAPActivity> controller = buy(calls, storeResult);
        // The store result is passed by hand to onActivityResult, with the same request code
        // 109001 in every paid test here.
        controller.get().onActivityResult(109001, Activity.RESULT_OK, storeResult[0]);
        await(() -> !calls.results.isEmpty());

        assertTrue(calls.last().toString(), calls.last().isSuccess());
        JSONObject receipt = (JSONObject) calls.data.get(0);
        // The receipt's paymentSeq must equal the one in the store payload, tying the callback to
        // this purchase.
        assertEquals(paymentSeqOf(storeResult[0]), receipt.getString("paymentSeq"));
        assertEquals(11, receipt.getLong("itemSeq"));
        // Empty PURCHASED and CONSUMED logs and an empty store purchase list show the purchase was
        // verified, consumed and its log deleted.
        assertTrue(logs(PurchaseStatus.PURCHASED).isEmpty());
        assertTrue(logs(PurchaseStatus.CONSUMED).isEmpty());
        assertTrue(InAppBillingService.connect(app).getPurchases(3, "p", "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());
        assertTrue(controller.get().isFinishing());
    }

    /** A paid purchase whose IAPActivity is destroyed right after the store result. */
    private String interruptedPurchase(Calls calls) throws Exception {
        PaidStore.set(true);
        Intent[] storeResult = new Intent[1];
        ActivityController<IAPActivity> controller = buy(calls, storeResult);
        controller.get().onActivityResult(109001, Activity.RESULT_OK, storeResult[0]);
        // Destroying right after the store result means verification is already under way when
        // IAPActivity goes away.
        controller.pause().stop().destroy();
        await(() -> !calls.results.isEmpty());
        await(NeiapTest::verifiedOnServer); // the signature verification, sent before the destroy, has reached the server
        return paymentSeqOf(storeResult[0]);
    }

    // Error path 118, purchase log states and resume
    @Test
    public void earlyDestroyGives118AndNextPurchaseResumesFromLog() throws Exception {
        Calls first = new Calls();
        String paymentSeq = interruptedPurchase(first);
        assertEquals(1, first.results.size());
        first.assertLast(InAppExceptionType.FORCED_TERMINATION_ERROR, "");
        // The interrupted purchase stays logged as PURCHASED under the store's paymentSeq.
        assertEquals(paymentSeq, logs(PurchaseStatus.PURCHASED).get(0).getPaymentSeq());

        Calls second = new Calls();
        // The next buy of the same item finishes from the log: it reports the earlier paymentSeq
        // and leaves both logs empty.
        buy(second, null);
        assertTrue(second.last().toString(), second.last().isSuccess());
        assertEquals(paymentSeq, ((JSONObject) second.data.get(0)).getString("paymentSeq"));
        assertTrue(logs(PurchaseStatus.PURCHASED).isEmpty());
        assertTrue(logs(PurchaseStatus.CONSUMED).isEmpty());
    }

    @Test
    public void incompletePurchasesAreListedThenProcessed() throws Exception {
        String paymentSeq = interruptedPurchase(new Calls());

        // The query lists the server's verified but unconsumed payment.
        JSONArray unconsumed = (JSONArray) call("query").data.get(0);
        assertEquals(1, unconsumed.length());
        assertEquals(paymentSeq, unconsumed.getJSONObject(0).getString("paymentSeq"));

        // Processing reports that payment in successList, consumes it in the store, removes its
        // log and leaves the server query empty.
        Calls processed = call("process");
        assertTrue(processed.last().isSuccess());
        JSONObject lists = (JSONObject) processed.data.get(0);
        assertEquals(paymentSeq, lists.getJSONArray("successList").getJSONObject(0).getString("paymentSeq"));
        assertEquals(1, lists.getJSONArray("successList").length());
        assertEquals(0, lists.getJSONArray("failList").length());
        assertTrue(logs(PurchaseStatus.PURCHASED).isEmpty());
        assertTrue(InAppBillingService.connect(app).getPurchases(3, "p", "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());
        assertEquals(0, ((JSONArray) call("query").data.get(0)).length());
    }

    // Destroy reaches the market, which drops a late store result
    @Test
    public void lifecycleReachesMarketAndDestroyDisposesIt() throws Exception {
        PaidStore.set(true);
        Calls calls = new Calls();
        Intent[] storeResult = new Intent[1];
        ActivityController<IAPActivity> controller = buy(calls, storeResult);
        // A full pause, stop, restart and resume cycle runs before destroy, so the store result
        // reaches an IAPActivity already destroyed.
        controller.pause().stop().restart().resume().pause().stop().destroy();
        controller.get().onActivityResult(109001, Activity.RESULT_OK, storeResult[0]);
        await(() -> !calls.results.isEmpty());
        assertEquals(1, calls.results.size());
        // The destroy gives FORCED_TERMINATION_ERROR, and the late store result is not saved, so
        // no PURCHASED log exists.
        calls.assertLast(InAppExceptionType.FORCED_TERMINATION_ERROR, "");
        assertTrue(logs(PurchaseStatus.PURCHASED).isEmpty());
        // not consumed: it stays in the store for processesIncompletePurchases
        assertEquals(1, InAppBillingService.connect(app).getPurchases(3, "p", "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").size());
    }

    // A purchase the server refuses is reported and kept for a later resume
    @Test
    public void refusedVerificationIsReportedAndKept() throws Exception {
        PaidStore.set(true);
        Calls forged = new Calls();
        Intent[] storeResult = new Intent[1];
        ActivityController<IAPActivity> controller = buy(forged, storeResult);
        // A signature over other text makes the server refuse verification with
        // SIGNATURE_MISMATCH, which the error text must show as sourceErrorCode.
        storeResult[0].putExtra("INAPP_DATA_SIGNATURE", StoreSignature.sign("something else"));
        controller.get().onActivityResult(109001, Activity.RESULT_OK, storeResult[0]);
        await(() -> !forged.results.isEmpty());
        forged.assertLast(InAppExceptionType.MOBILL_RESPONSE_ON_FAILED, "sourceErrorCode=" + IapServer.SIGNATURE_MISMATCH + ",");
        assertEquals(1, logs(PurchaseStatus.PURCHASED).size()); // kept for a later resume
        // Saving the same payment again, as a new log, changes its row.
        PurchaseLog kept = logs(PurchaseStatus.PURCHASED).get(0);
        // Same paymentSeq, new status: afterwards there is one CONSUMED row and no PURCHASED row,
        // not a second row.
        PurchaseLogDaoHelperFactory.createInstance().insertOrUpdate(new PurchaseLog(kept.getPaymentSeq(), kept.getMarketItemId(),
                kept.getUserSession(), kept.getReceipt(), kept.getSignature(), PurchaseStatus.CONSUMED, kept.getPurchaseTime()));
        assertTrue(logs(PurchaseStatus.PURCHASED).isEmpty());
        assertEquals(kept.getPaymentSeq(), logs(PurchaseStatus.CONSUMED).get(0).getPaymentSeq());
    }

    // Error path 119
    @Test
    public void itemOwnedByAnotherAccountGives119() throws Exception {
        PaidStore.set(true);
        // The payload names u2 on channel GF, so the store already holds gem_10 for another
        // account when u1 buys it.
        String payload = Base64.getEncoder().encodeToString(
                new Gson().toJson(new Payload("1", new UserSession(UserChannel.GF, "u2"))).getBytes("UTF-8"));
        InAppBillingService.connect(app).getBuyIntent(3, app.getPackageName(), "gem_10", "inapp", payload);
        Calls calls = new Calls();
        buy(calls, null);
        // The error text must name u2 as the owning user.
        calls.assertLast(InAppExceptionType.INAPP_PURCHASE_ERROR_ALREADY_PURCHASED_AT_OTHER_ACCOUNT, "user ID: u2}");
    }

    // The local market answers the API calls
    @Test
    public void localMarketAnswersApiCalls() throws Exception {
        // With market LOCAL the item query returns two entries, and processing gives an empty
        // successList, a failList and no needsConsumeList.
        NEIAP.registerMarketId("LOCAL");
        Calls items = call("items");
        assertTrue(items.last().isSuccess());
        assertEquals(2, ((JSONArray) items.data.get(0)).length());
        JSONObject lists = (JSONObject) call("process").data.get(0);
        assertEquals(0, lists.getJSONArray("successList").length());
        assertFalse(lists.has("needsConsumeList"));
        assertNotNull(lists.getJSONArray("failList"));
    }
}
