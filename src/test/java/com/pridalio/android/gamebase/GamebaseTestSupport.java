/*
 * Drives the plugin from JVM tests the way the Unity side does. setUp points the system info at a
 * freshly started local server, sets the launching status to 200 and IN_SERVICE, routes every
 * UnityPlayer message into the shared sent list, and builds a UnityPlayerActivity. sync and async
 * wrap a scheme and a JSON payload in the receiver's message envelope with a fresh handle. async
 * then uses await to pump the main looper until the matching reply shows up in sent, which only
 * happens once setUp has installed the receiver.
 */
package com.pridalio.android.gamebase;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.pridalio.android.gamebase.unityplugin.communicator.UnityMessageReceiver;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import standin.platform.CoreHandlers;
import standin.platform.PlatformServer;

/** Shared set-up: stand-in server, Unity activity, calls through the receiver as Unity makes them. */
public final class GamebaseTestSupport {
    /** Every message sent to Unity (the NativeMessage JSON). */
    public static final List<JSONObject> sent = new CopyOnWriteArrayList<>();
    public static Activity activity;
    /**
     * Shared by sync and async and pre-incremented, so the first call gets handle 1; setUp never
     * resets it, so handles keep growing across tests in one JVM.
     */
    private static int handle;

    private GamebaseTestSupport() {
    }

    public static Activity setUp() throws Exception {
        GamebaseSystemInfo.setServerUrl(PlatformServer.startServer());
        CoreHandlers.setLaunchingStatus(200, "IN_SERVICE");
        // Cleared before the receiver is replaced, so a reply left over from an earlier test
        // cannot match a later await.
        sent.clear();
        // Each text is parsed here, so a malformed message fails with its raw text in the
        // IllegalStateException instead of silently missing from sent.
        UnityPlayer.receiver = (g, m, text) -> {
            try {
                sent.add(new JSONObject(text));
            } catch (Exception e) {
                throw new IllegalStateException(text, e);
            }
        };
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        return activity;
    }

    public static String message(String scheme, int h, String jsonData) throws Exception {
        return new JSONObject().put("scheme", "gamebase://" + scheme).put("handle", h)
                .put("gameObjectName", "GameObject").put("responseMethodName", "OnMessage")
                .put("jsonData", jsonData).toString();
    }

    public static String sync(String scheme, String jsonData) throws Exception {
        return UnityMessageReceiver.getSync(message(scheme, ++handle, jsonData));
    }

    /** Calls an async scheme and waits for its reply. */
    public static JSONObject async(String scheme, String jsonData) throws Exception {
        int h = ++handle;
        UnityMessageReceiver.getAsync(message(scheme, h, jsonData));
        // Matching on both the handle and the scheme suffix keeps a reply to another call from
        // being taken, even when it carries the same handle.
        return await(m -> m.optInt("handle") == h && m.optString("scheme").endsWith(scheme));
    }

    /** Runs the main looper until a message sent to Unity matches; takes it off the list. */
    public static JSONObject await(Predicate<JSONObject> match) throws Exception {
        // At most 3000 rounds of idle plus a 10 ms sleep, roughly 30 seconds, before failing with
        // every message seen so far.
        for (int i = 0; i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (JSONObject m : sent) {
                if (match.test(m)) {
                    // Removing from the CopyOnWriteArrayList does not disturb the loop, because
                    // the iterator walks a snapshot; the removal keeps a later await from
                    // returning the same reply.
                    sent.remove(m);
                    return m;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no message to Unity; sent: " + sent);
    }

    /** Lets background work and the main looper settle. */
    public static void settle() throws Exception {
        // Always runs a fixed 20 rounds of about 10 ms each; unlike await, it waits for no
        // condition.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The reply's error code; 0 when it has no error. */
    public static int code(JSONObject reply) {
        JSONObject error = reply.optJSONObject("error");
        // A reply whose error object has no code also yields 0.
        return error == null ? 0 : error.optInt("code");
    }

    /**
     * statusPopup switches all three popup flags together, and zoneType is sent empty.
     */
    public static JSONObject initialize(boolean statusPopup) throws Exception {
        return async("initialize", new JSONObject().put("appID", "test-app").put("appVersion", "1.0.0")
                .put("zoneType", "").put("enablePopup", statusPopup).put("enableLaunchingStatusPopup", statusPopup)
                .put("enableBanPopup", statusPopup).put("storeCode", "GG").put("displayLanguageCode", "en").toString());
    }
}
