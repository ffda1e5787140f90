/*
 * Robolectric tests for initialization, launching and network queries, the launching-status popup
 * and observer, server failures and the heartbeat that sign-in starts. The calls go through
 * GamebaseTestSupport's initialize, sync and async helpers. CoreHandlers sets the launching status
 * the server reports and records heartbeats, and PlatformServer can be stopped to make calls fail.
 * setUp resets the support state and the shadow dialog record, so any dialog found later comes
 * from the test itself.
 */
package com.pridalio.android.gamebase;

import static com.pridalio.android.gamebase.GamebaseTestSupport.async;
import static com.pridalio.android.gamebase.GamebaseTestSupport.code;
import static com.pridalio.android.gamebase.GamebaseTestSupport.initialize;
import static com.pridalio.android.gamebase.GamebaseTestSupport.sent;
import static com.pridalio.android.gamebase.GamebaseTestSupport.settle;
import static com.pridalio.android.gamebase.GamebaseTestSupport.sync;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.platform.CoreHandlers;
import standin.platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class GamebaseCoreTest {
    private static final String GUEST = "{\"providerName\":\"guest\"}";

    @Before
    public void setUp() throws Exception {
        GamebaseTestSupport.setUp();
        ShadowAlertDialog.reset();
    }

    /**
     * Unlike optString, getString throws when jsonData is absent, so an error reply fails the test
     * here.
     */
    private static JSONObject data(JSONObject reply) throws Exception {
        return new JSONObject(reply.getString("jsonData"));
    }

    @Test
    public void initializeRepliesLaunchingInfo() throws Exception {
        // A status-200 launch replies with the launching info and shows no dialog even with popups
        // enabled.
        JSONObject reply = initialize(true);
        assertFalse(reply.toString(), reply.has("error"));
        JSONObject info = data(reply);
        assertEquals(200, info.getJSONObject("status").getInt("code"));
        assertTrue(info.getJSONObject("app").getString("csUrl").startsWith("data:text/html,"));
        assertEquals("test-app", info.getJSONObject("app").getString("appId"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void launchingAndNetworkQueries() throws Exception {
        initialize(false);
        // Query schemes take null parameters, and results come back as strings, including JSON
        // text.
        assertEquals("200", sync("getLaunchingStatus", null));
        assertEquals("GG", new JSONObject(sync("getLaunchingInformations", null)).getJSONObject("app").getString("storeCode"));
        assertTrue(new JSONObject(sync("isConnected", null)).getBoolean("isConnected"));
        assertFalse(sync("getTypeName", null).isEmpty());
        assertTrue(Integer.parseInt(sync("getType", null)) >= 0);
    }

    @Test
    public void statusPopupOnlyWhenEnabledAndNotPlayable() throws Exception {
        // With status 303, popups off means no dialog even after settling; initializing again with
        // popups on shows a dialog titled "Maintenance".
        CoreHandlers.setLaunchingStatus(303, "maintenance");
        JSONObject reply = initialize(false);
        assertEquals(303, data(reply).getJSONObject("status").getInt("code"));
        settle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        initialize(true);
        settle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Maintenance", String.valueOf(org.robolectric.Shadows.shadowOf(dialog).getTitle()));
    }

    @Test
    public void observerGetsStatusChangeUntilRemoved() throws Exception {
        initialize(false);
        // With the observer added and status 303 set, the guest sign-in is refused with 3701, and
        // an addObserver message carrying data.code 303 is sent to Unity.
        sync("addObserver", null);
        CoreHandlers.setLaunchingStatus(303, "maintenance");
        JSONObject login = async("login", GUEST);
        assertEquals(3701, code(login));
        JSONObject update = GamebaseTestSupport.await(m -> m.optString("scheme").endsWith("addObserver"));
        assertEquals(303, new JSONObject(update.getString("jsonData")).getJSONObject("data").getInt("code"));

        // Once the observer is removed, a later status change (300) must send no addObserver
        // message.
        sync("removeObserver", null);
        CoreHandlers.setLaunchingStatus(300, "update");
        async("login", GUEST);
        settle();
        for (JSONObject m : sent) {
            assertFalse(m.toString(), m.optString("scheme").endsWith("addObserver"));
        }
    }

    @Test
    public void serverFailuresReachTheCaller() throws Exception {
        initialize(false);
        // With the server stopped, sign-in gets 110.
        PlatformServer.stopServer();
        assertEquals(110, code(async("login", GUEST)));

        // setUp again resets the state: initialize with only appVersion gets 400, and a sign-in
        // before a successful initialize gets 1; an unreachable server URL makes initialize get
        // 110.
        GamebaseTestSupport.setUp();
        assertEquals(400, code(async("initialize", new JSONObject().put("appVersion", "1").toString())));
        assertEquals(1, code(async("login", GUEST)));
        GamebaseSystemInfo.setServerUrl("ws://127.0.0.1:1");
        assertEquals(110, code(initialize(false)));
    }

    @Test
    public void loginStartsHeartbeat() throws Exception {
        initialize(false);
        assertFalse(async("login", GUEST).has("error"));
        String userId = sync("getUserID", null);
        // Polls up to 3000 times at 10 ms, about 30 s, for a heartbeat keyed by the signed-in user
        // id.
        for (int i = 0; i < 3000 && !CoreHandlers.heartbeats.containsKey(userId); i++) {
            Thread.sleep(10);
        }
        assertTrue(userId, CoreHandlers.heartbeats.containsKey(userId));
    }
}
