/*
 * Answers three network queries from Unity synchronously. The constructor registers a SyncListener
 * per scheme with DelegateManager, and each listener returns its result as a String. Each query
 * method catches any exception, logs a warning and then returns whatever ret holds. That value is
 * "" if the failure came before the assignment.
 */
package com.pridalio.android.gamebase.unityplugin;

import com.pridalio.android.gamebase.Gamebase;
import com.pridalio.android.gamebase.base.log.Logger;
import com.pridalio.android.gamebase.unityplugin.common.GamebasePluginUtil;
import com.pridalio.android.gamebase.unityplugin.communicator.DelegateManager;
import com.pridalio.android.gamebase.unityplugin.communicator.message.UnityMessage;

import org.json.JSONObject;

public class GamebaseNetworkPlugin {
    private String domain;
    private String prefix;

    private String gameObjectName;
    private String responseMethodName;
    private int handle;

    /**
     * Scheme strings used as DelegateManager keys for the three queries.
     */
    private class GamebaseNetwork {
        public static final String NETWORK_API_GET_TYPE = "gamebase://getType";
        public static final String NETWORK_API_GET_TYPE_NAME = "gamebase://getTypeName";
        public static final String NETWORK_API_IS_CONNECTED = "gamebase://isConnected";
    }

    public GamebaseNetworkPlugin() {
        domain = GamebasePluginUtil.makeDomain(GamebaseNetworkPlugin.class.getSimpleName());
        prefix = GamebasePluginUtil.makePrefix(GamebaseNetworkPlugin.class.getSimpleName());

        DelegateManager.getInstance().addSyncDelegate(GamebaseNetwork.NETWORK_API_GET_TYPE, new DelegateManager.SyncListener() {
            @Override
            public String onSyncDelegate(final UnityMessage message) {
                return getType(message);
            }
        });

        DelegateManager.getInstance().addSyncDelegate(GamebaseNetwork.NETWORK_API_GET_TYPE_NAME, new DelegateManager.SyncListener() {
            @Override
            public String onSyncDelegate(final UnityMessage message) {
                return getTypeName(message);
            }
        });

        DelegateManager.getInstance().addSyncDelegate(GamebaseNetwork.NETWORK_API_IS_CONNECTED, new DelegateManager.SyncListener() {
            @Override
            public String onSyncDelegate(final UnityMessage message) {
                return isConnected(message);
            }
        });
    }

    private String getType(UnityMessage message) {
        String ret = "";

        try {
            // Concatenating onto "" converts the value from Gamebase.Network.getType into text, so
            // for example an int 1 is returned as "1".
            ret += Gamebase.Network.getType();

        } catch (Exception e) {
            Logger.w(GamebasePluginUtil.tag, GamebasePluginUtil.makeMessage(prefix, e.toString()));
        }

        return ret;
    }

    private String getTypeName(UnityMessage message) {
        String ret = "";

        try {
            // Same conversion as getType, giving the type name as text, or "" if the call throws.
            ret += Gamebase.Network.getTypeName();

        } catch (Exception e) {
            Logger.w(GamebasePluginUtil.tag, GamebasePluginUtil.makeMessage(prefix, e.toString()));
        }

        return ret;
    }

    private String isConnected(UnityMessage message) {
        String ret = "";

        try {
            // The boolean is wrapped in a JSON object rather than returned bare, so a connected
            // device yields {"isConnected":true} and a disconnected one {"isConnected":false}.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("isConnected", Gamebase.Network.isConnected());

            ret = jsonObject.toString();

        } catch (Exception e) {
            // Gamebase.Network.isConnected and JSONObject.put can both throw here; either way ret
            // has not been assigned yet and the caller gets "".
            Logger.w(GamebasePluginUtil.tag, GamebasePluginUtil.makeMessage(prefix, e.toString()));
        }

        return ret;
    }
}
