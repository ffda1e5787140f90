/*
 * Answers two launching queries from Unity synchronously. The constructor registers a SyncListener
 * for each scheme with DelegateManager, and each listener returns a String straight to the caller
 * rather than sending a later message. Both getters catch every exception, log it as a warning and
 * return an empty string. The caller therefore receives either data or "".
 */
package com.pridalio.android.gamebase.unityplugin;

import com.pridalio.android.gamebase.Gamebase;
import com.pridalio.android.gamebase.base.log.Logger;
import com.pridalio.android.gamebase.launching.data.LaunchingInfo;
import com.pridalio.android.gamebase.unityplugin.common.GamebasePluginUtil;
import com.pridalio.android.gamebase.unityplugin.communicator.DelegateManager;
import com.pridalio.android.gamebase.unityplugin.communicator.message.UnityMessage;

public class GamebaseLaunchingPlugin {
    private String domain;
    private String prefix;

    private String gameObjectName;
    private String responseMethodName;
    private int handle;

    private class GamebaseLaunching {
        public static final String NLAUNCHING_API_GET_LAUNCHING_INFORMATIONS = "gamebase://getLaunchingInformations";
        public static final String NLAUNCHING_API_GET_LAUNCHING_STATUS = "gamebase://getLaunchingStatus";
    }

    public GamebaseLaunchingPlugin() {
        domain = GamebasePluginUtil.makeDomain(GamebaseLaunchingPlugin.class.getSimpleName());
        prefix = GamebasePluginUtil.makePrefix(GamebaseLaunchingPlugin.class.getSimpleName());

        DelegateManager.getInstance().addSyncDelegate(GamebaseLaunching.NLAUNCHING_API_GET_LAUNCHING_INFORMATIONS, new DelegateManager.SyncListener() {
            @Override
            public String onSyncDelegate(final UnityMessage message) {
                return getLaunchingInformations(message);
            }
        });

        DelegateManager.getInstance().addSyncDelegate(GamebaseLaunching.NLAUNCHING_API_GET_LAUNCHING_STATUS, new DelegateManager.SyncListener() {
            @Override
            public String onSyncDelegate(final UnityMessage message) {
                return getLaunchingStatus(message);
            }
        });
    }

    /**
     * Returns the launching information serialized by LaunchingInfo.toJsonString, or "" when
     * Gamebase returns null or the lookup throws.
     */
    private String getLaunchingInformations(UnityMessage message) {
        String ret = "";

        try {
            LaunchingInfo launchingInfo = Gamebase.Launching.getLaunchingInformations();

            if (launchingInfo == null)
                return "";

            ret = launchingInfo.toJsonString();

        } catch (Exception e) {
            Logger.w(GamebasePluginUtil.tag, GamebasePluginUtil.makeMessage(prefix, e.toString()));
        }

        return ret;
    }

    private String getLaunchingStatus(UnityMessage message) {
        String ret = "";

        try {
            // Appending to "" turns whatever getLaunchingStatus returns into its string form, so a
            // numeric status such as 200 comes back as "200"; on a throw ret stays "".
            ret += Gamebase.Launching.getLaunchingStatus();

        } catch (Exception e) {
            Logger.w(GamebasePluginUtil.tag, GamebasePluginUtil.makeMessage(prefix, e.toString()));
        }

        return ret;
    }
}
