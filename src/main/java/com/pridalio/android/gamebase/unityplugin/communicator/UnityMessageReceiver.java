/*
 * Each entry point first makes sure the plugins exist, then parses the JSON with Gson and looks up
 * the handler for its scheme in DelegateManager. Exceptions during parsing, lookup or the handler
 * are logged as warnings and not thrown back to Unity. A failed getAsync sends no reply at all.
 */
package com.pridalio.android.gamebase.unityplugin.communicator;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.pridalio.android.gamebase.base.log.Logger;
import com.pridalio.android.gamebase.unityplugin.GamebaseAnalyticsPlugin;
import com.pridalio.android.gamebase.unityplugin.GamebaseAuthPlugin;
import com.pridalio.android.gamebase.unityplugin.GamebaseContactPlugin;
import com.pridalio.android.gamebase.unityplugin.GamebaseLaunchingPlugin;
import com.pridalio.android.gamebase.unityplugin.GamebaseNetworkPlugin;
import com.pridalio.android.gamebase.unityplugin.GamebasePlugin;
import com.pridalio.android.gamebase.unityplugin.common.GamebasePluginUtil;
import com.pridalio.android.gamebase.unityplugin.communicator.message.UnityMessage;
import com.unity3d.player.UnityPlayer;

/**
 * The Java end that Unity's scripts call with a UnityMessage JSON: getSync returns the handler's
 * reply, getAsync runs the handler on the UI thread and the handler replies through
 * UnityMessageSender. The six plugins are created, and so register their handlers, before the
 * first call is dispatched.
 */
public final class UnityMessageReceiver {
    /**
     * Read and set only inside the synchronized createPlugins.
     */
    private static boolean pluginsCreated = false;

    private UnityMessageReceiver() {
    }

    /**
     * Synchronized, so first calls from two threads create the plugins only once. The flag is set
     * only after all six constructors return, so when one of them throws, the next call runs all
     * six again.
     */
    private static synchronized void createPlugins() {
        if (pluginsCreated) {
            return;
        }
        new GamebasePlugin();
        new GamebaseAuthPlugin();
        new GamebaseAnalyticsPlugin();
        new GamebaseContactPlugin();
        new GamebaseLaunchingPlugin();
        new GamebaseNetworkPlugin();
        pluginsCreated = true;
    }

    /**
     * Returns "" when there is no handler for the scheme, the handler returns null or throws.
     */
    public static String getSync(String unityMessageJson) {
        // Runs before parsing, so the handlers are registered in time for the very first message.
        createPlugins();
        try {
            // Gson returns null for an empty string, so message.scheme then throws
            // NullPointerException and the catch returns "".
            UnityMessage message = new Gson().fromJson(unityMessageJson, UnityMessage.class);
            DelegateManager.SyncListener listener = DelegateManager.getInstance().getSyncDelegate(message.scheme);
            if (listener == null) {
                Logger.w(GamebasePluginUtil.tag, "No sync handler for " + message.scheme);
                return "";
            }
            String result = listener.onSyncDelegate(message);
            // A null reply becomes "", so Unity always gets a string back.
            return result == null ? "" : result;
        } catch (Exception e) {
            Logger.w(GamebasePluginUtil.tag, "getSync failed: " + e.toString());
            return "";
        }
    }

    public static void getAsync(String unityMessageJson) {
        createPlugins();
        // These are final so the task below can capture them.
        final UnityMessage message;
        final DelegateManager.AsyncListener listener;
        try {
            // An empty or malformed message is logged here and ends the call without any reply to
            // Unity.
            message = new Gson().fromJson(unityMessageJson, UnityMessage.class);
            listener = DelegateManager.getInstance().getAsyncDelegate(message.scheme);
        } catch (Exception e) {
            Logger.w(GamebasePluginUtil.tag, "getAsync failed: " + e.toString());
            return;
        }
        if (listener == null) {
            Logger.w(GamebasePluginUtil.tag, "No async handler for " + message.scheme);
            return;
        }

        // Exceptions from the handler are caught and logged, so they do not propagate on the UI
        // thread.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    listener.onAsyncDelegate(message);
                } catch (Exception e) {
                    Logger.w(GamebasePluginUtil.tag, "The handler of " + message.scheme + " failed: " + e.toString());
                }
            }
        };
        // currentActivity can be null. The main looper is then used instead, so in both cases the
        // handler runs on the main thread.
        Activity activity = UnityPlayer.currentActivity;
        if (activity != null) {
            activity.runOnUiThread(task);
        } else {
            new Handler(Looper.getMainLooper()).post(task);
        }
    }
}
