/*
 * Robolectric tests for the Unity message receiver's reply codes, device, SDK and language
 * queries, analytics records, the contact web page, kickout server pushes and the permission
 * screen. Replies and events come back through the support class's sent list, and await() waits
 * for a matching message. find, started and close let a test get at the activities the code
 * launches: started polls for a launch intent, and close builds that activity, presses its first
 * button and checks that the activity finishes. PluginHandlers records analytics calls and can
 * push a kickout to a user.
 */
package com.pridalio.android.gamebase;

import static com.pridalio.android.gamebase.GamebaseTestSupport.activity;
import static com.pridalio.android.gamebase.GamebaseTestSupport.async;
import static com.pridalio.android.gamebase.GamebaseTestSupport.code;
import static com.pridalio.android.gamebase.GamebaseTestSupport.await;
import static com.pridalio.android.gamebase.GamebaseTestSupport.initialize;
import static com.pridalio.android.gamebase.GamebaseTestSupport.message;
import static com.pridalio.android.gamebase.GamebaseTestSupport.sent;
import static com.pridalio.android.gamebase.GamebaseTestSupport.settle;
import static com.pridalio.android.gamebase.GamebaseTestSupport.sync;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.pridalio.android.gamebase.base.PermissionHelper;
import com.pridalio.android.gamebase.base.PermissionHelper.PermissionResult;
import com.pridalio.android.gamebase.base.ValueObject;
import com.pridalio.android.gamebase.base.activity.GetPermissionsActivity;
import com.pridalio.android.gamebase.base.log.Logger;
import com.pridalio.android.gamebase.serverpush.ServerPushData;
import com.pridalio.android.gamebase.serverpush.kickout.KickoutAlertActivity;
import com.pridalio.android.gamebase.serverpush.kickout.KickoutEventHandler;
import com.pridalio.android.gamebase.unityplugin.communicator.UnityMessageReceiver;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import standin.platform.PluginHandlers;

@RunWith(RobolectricTestRunner.class)
public class GamebasePluginsTest {

    @Before
    public void setUp() throws Exception {
        GamebaseTestSupport.setUp();
    }

    /**
     * Depth-first, pre-order search that returns the view itself when it matches, else the first
     * match among its children in order, or null if none match.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Runs up to 200 rounds of settle() and takes the next started intent each round; intents for
     * other activities are consumed and dropped, and an AssertionError follows if the type never
     * starts.
     */
    private static Intent started(Class<? extends Activity> type) throws Exception {
        for (int i = 0; i < 200; i++) {
            settle();
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null && intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
        }
        throw new AssertionError("not started: " + type);
    }

    private static void close(Class<? extends Activity> type, Intent intent) {
        // setup() drives create, start and resume; the first Button in the decor view is the one
        // pressed, and the activity must then be finishing before it is torn down.
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).setup();
        find(screen.get().getWindow().getDecorView(), Button.class).performClick();
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
    }

    @Test
    public void receiverReplyCodes() throws Exception {
        // An unknown sync scheme yields "" and malformed JSON gets code 4; openContact with no
        // current activity gets 12001, and the activity is restored for later tests.
        assertEquals("", sync("noSuchScheme", null));
        assertEquals(4, code(async("initialize", "{not json")));
        initialize(false);
        UnityPlayer.currentActivity = null;
        assertEquals(12001, code(async("openContact", null)));
        UnityPlayer.currentActivity = activity;
    }

    @Test
    public void deviceSdkAndLanguageQueries() throws Exception {
        // SIM values are set on the shadow before initialize; the operator code and name come back
        // as set, and the ISO country "kr" comes back upper-cased as "KR".
        TelephonyManager tm = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
        shadowOf(tm).setSimOperator("45005");
        shadowOf(tm).setSimOperatorName("Stand Telecom");
        shadowOf(tm).setSimCountryIso("kr");
        initialize(false);
        UnityMessageReceiver.getAsync(message("setDebugMode", 1, "{\"isDebugMode\":true}"));
        settle();
        assertTrue(Logger.isDebugMode());
        // A message whose body lacks isDebugMode leaves debug mode on.
        UnityMessageReceiver.getAsync(message("setDebugMode", 2, "{}"));
        settle();
        assertTrue(Logger.isDebugMode());
        assertFalse(sync("getSDKVersion", null).isEmpty());
        assertEquals(Locale.getDefault().getLanguage(), sync("getLanguageCode", null));
        assertEquals(Locale.getDefault().getLanguage(), sync("getDeviceLanguageCode", null));
        assertEquals("45005", sync("getCarrierCode", null));
        assertEquals("Stand Telecom", sync("getCarrierName", null));
        assertEquals("KR", sync("getCountryCode", null));
        assertEquals("KR", sync("getCountryCodeOfUSIM", null));
        assertEquals(Locale.getDefault().getCountry(), sync("getCountryCodeOfDevice", null));
        assertFalse(new JSONObject(sync("isSandbox", null)).getBoolean("isSandbox"));

        assertEquals("en", sync("getDisplayLanguageCode", null));
        sync("setDisplayLanguageCode", "fr");
        assertEquals("en", sync("getDisplayLanguageCode", null));
        // None of these calls sends a message to Unity.
        assertTrue(sent.isEmpty());
    }

    @Test
    public void analyticsRecordsReachServer() throws Exception {
        initialize(false);
        async("login", "{\"providerName\":\"guest\"}");
        String userId = sync("getUserID", null);
        // Clearing the records makes index 0 the user data and index 1 the level-up; the loop
        // settles up to 100 times until both have arrived.
        PluginHandlers.records.clear();
        UnityMessageReceiver.getAsync(message("setGameUserData", 1,
                "{\"userLevel\":5,\"channelId\":\"ch1\",\"characterId\":\"hero\",\"characterClassId\":\"mage\"}"));
        UnityMessageReceiver.getAsync(message("traceLevelUp", 2, "{\"userLevel\":6,\"levelUpTime\":1234}"));
        for (int i = 0; i < 100 && PluginHandlers.records.size() < 2; i++) {
            settle();
        }
        JSONObject user = PluginHandlers.records.get(0);
        JSONObject levelUp = PluginHandlers.records.get(1);
        assertEquals(userId, user.getString("userId"));
        // The record carries the signed-in user id, and the characterClassId that was sent is
        // stored as classId.
        assertEquals("5 ch1 hero mage", user.getInt("userLevel") + " " + user.getString("channelId") + " "
                + user.getString("characterId") + " " + user.getString("classId"));
        assertEquals("analytics.setLevelUpData", levelUp.getString("api"));
        // The level-up record reuses channel id "ch1" from the earlier setGameUserData.
        assertEquals("6 1234 ch1", levelUp.getInt("userLevel") + " " + levelUp.getLong("levelUpTime") + " "
                + levelUp.getString("channelId"));

        // After logout, setGameUserData is refused, and "code=2" is logged under the
        // GamebaseAnalytics tag.
        async("logout", null);
        UnityMessageReceiver.getAsync(message("setGameUserData", 3, "{\"userLevel\":7}"));
        assertTrue(ShadowLog.getLogsForTag("GamebaseAnalytics").stream().anyMatch(log -> log.msg.contains("code=2")));
    }

    @Test
    public void contactOpensCsPageAndClosingAnswersSuccess() throws Exception {
        initialize(false);
        String csUrl = new JSONObject(sync("getLaunchingInformations", null)).getJSONObject("app").getString("csUrl");
        // Handle 7 ties the eventual reply to this call; the web screen loads the launching csUrl,
        // and no reply is sent until its button is pressed.
        UnityMessageReceiver.getAsync(message("openContact", 7, null));
        Intent intent = started(GamebaseWebViewActivity.class);
        ActivityController<GamebaseWebViewActivity> screen = Robolectric.buildActivity(GamebaseWebViewActivity.class, intent).setup();
        assertEquals(csUrl, shadowOf(find(screen.get().getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());
        assertTrue(sent.isEmpty());
        find(screen.get().getWindow().getDecorView(), Button.class).performClick();
        screen.pause().stop().destroy();
        assertFalse(await(m -> m.optInt("handle") == 7).has("error"));
    }

    @Test
    public void kickoutAlertsLogsOutAndTellsUnityOnceClosed() throws Exception {
        initialize(false);
        async("login", "{\"providerName\":\"guest\"}");
        String userId = sync("getUserID", null);
        // Registering the push event lets kickouts reach Unity; a kickout with the alert flag
        // starts the alert screen with the message and signs the user out.
        sync("addServerPushEvent", null);
        assertTrue(PluginHandlers.kickout(userId, true, "Signed out"));
        Intent alert = started(KickoutAlertActivity.class);
        assertEquals("Signed out", alert.getStringExtra("alertMessage"));
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK,
                alert.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
        assertEquals("", sync("getUserID", null));
        // With no user signed in, a kickout is passed on at once.
        List<ServerPushData> passed = new ArrayList<>();
        // With no user signed in, a new handler passes the push data straight to its callback,
        // keeping the stamp "s0".
        new KickoutEventHandler(ValueObject.fromJson("{\"type\":\"kickout\",\"stamp\":\"s0\"}", ServerPushData.class))
                .process(passed::add);
        assertEquals("s0", passed.get(0).stamp);
        // At this point a guest sign-in gets 110, and nothing reaches Unity until the alert is
        // closed; closing it sends the addServerPushEvent message of type kickout.
        assertEquals(110, code(async("login", "{\"providerName\":\"guest\"}")));
        assertTrue(sent.isEmpty());
        close(KickoutAlertActivity.class, alert);
        JSONObject event = await(m -> m.optString("scheme").endsWith("addServerPushEvent"));
        assertEquals("kickout", new JSONObject(event.getString("jsonData")).getString("type"));

        // With the push event removed, a kickout without the alert still signs the user out
        // (polled up to 50 settles), but sends nothing to Unity.
        sync("removeServerPushEvent", null);
        initialize(false);
        async("login", "{\"providerName\":\"guest\"}");
        assertTrue(PluginHandlers.kickout(sync("getUserID", null), false, "Again"));
        for (int i = 0; i < 50 && !sync("getUserID", null).isEmpty(); i++) {
            settle();
        }
        assertEquals("", sync("getUserID", null));
        settle();
        assertTrue(sent.toString(), sent.isEmpty());
    }

    @Test
    public void permissionScreenReportsOneResult() {
        // Three runs answer request code 10 with granted, denied and an empty result, expecting
        // SUCCESS, FAIL and FAIL; each fresh screen must request exactly the camera permission.
        ArrayList<String> perms = new ArrayList<>(Arrays.asList(Manifest.permission.CAMERA));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GetPermissionsActivity.class)
                .putStringArrayListExtra("permissions", perms);
        // The last answer is an interrupted request, which has no results.
        int[][] answers = {{PackageManager.PERMISSION_GRANTED}, {PackageManager.PERMISSION_DENIED}, {}};
        PermissionResult[] expected = {PermissionResult.SUCCESS, PermissionResult.FAIL, PermissionResult.FAIL};
        for (int i = 0; i < 3; i++) {
            ActivityController<GetPermissionsActivity> screen = Robolectric.buildActivity(GetPermissionsActivity.class, intent).setup();
            assertEquals(perms, Arrays.asList(shadowOf(screen.get()).getLastRequestedPermission().requestedPermissions));
            screen.get().onRequestPermissionsResult(10, perms.toArray(new String[0]), answers[i]);
            screen.pause().stop().destroy();
            assertEquals(expected[i], PermissionHelper.getLastResult());
        }
        // A screen destroyed before any answer reports DESTROY; one started without the
        // permissions extra finishes at once and reports FAIL.
        Robolectric.buildActivity(GetPermissionsActivity.class, intent).setup().pause().stop().destroy();
        assertEquals(PermissionResult.DESTROY, PermissionHelper.getLastResult());
        ActivityController<GetPermissionsActivity> noExtra = Robolectric.buildActivity(GetPermissionsActivity.class).setup();
        assertTrue(noExtra.get().isFinishing());
        noExtra.destroy();
        assertEquals(PermissionResult.FAIL, PermissionHelper.getLastResult());
    }
}
