/*
 * Bridges two analytics calls from Unity into the native Gamebase Analytics API. The constructor
 * registers an asynchronous listener with DelegateManager for each scheme string, and each
 * listener hands the UnityMessage to a private method. That method reads the message's jsonData as
 * a JSON object, builds the matching data object and passes it to Gamebase.Analytics. Neither
 * method replies to Unity, and a payload that fails to parse is logged and dropped.
 */
package com.pridalio.android.gamebase.unityplugin;

import com.pridalio.android.gamebase.Gamebase;
import com.pridalio.android.gamebase.analytics.data.GameUserData;
import com.pridalio.android.gamebase.analytics.data.LevelUpData;
import com.pridalio.android.gamebase.base.log.Logger;
import com.pridalio.android.gamebase.unityplugin.common.GamebasePluginUtil;
import com.pridalio.android.gamebase.unityplugin.communicator.DelegateManager;
import com.pridalio.android.gamebase.unityplugin.communicator.message.UnityMessage;

import org.json.JSONObject;

public class GamebaseAnalyticsPlugin {
    private String domain;
    private String prefix;

    /**
     * JSON keys read from the message payload; they must match the names the Unity side writes.
     */
    private static final String USER_LEVEL = "userLevel";
    private static final String CHANNEL_ID = "channelId";
    private static final String CHARACTER_ID = "characterId";
    private static final String CLASS_ID = "characterClassId";
    private static final String LEVEL_UP_TIME = "levelUpTime";

    /**
     * Scheme strings passed to DelegateManager as keys when the listeners are registered.
     */
    private class GamebaseAnalytics {
        public static final String ANALYTICS_API_SET_GAME_USER_DATA = "gamebase://setGameUserData";
        public static final String ANALYTICS_API_TRACE_LEVEL_UP = "gamebase://traceLevelUp";
    }

    public GamebaseAnalyticsPlugin() {
        domain = GamebasePluginUtil.makeDomain(GamebaseAnalyticsPlugin.class.getSimpleName());
        prefix = GamebasePluginUtil.makePrefix(GamebaseAnalyticsPlugin.class.getSimpleName());

        DelegateManager.getInstance().addAsyncDelegate(GamebaseAnalytics.ANALYTICS_API_SET_GAME_USER_DATA, new DelegateManager.AsyncListener() {
            @Override
            public void onAsyncDelegate(UnityMessage message) {
                GamebaseAnalyticsPlugin.this.setGameUserData(message);
            }
        });
        DelegateManager.getInstance().addAsyncDelegate(GamebaseAnalytics.ANALYTICS_API_TRACE_LEVEL_UP, new DelegateManager.AsyncListener() {
            @Override
            public void onAsyncDelegate(UnityMessage message) {
                GamebaseAnalyticsPlugin.this.traceLevelUp(message);
            }
        });
    }

    private void setGameUserData(UnityMessage message) {
        String channelId = "";
        String characterId = "";
        String classId = "";
        int userLevel = 0;

        // optInt and optString do not throw for an absent key; they give 0 and "" instead, so
        // {"userLevel":12,"channelId":"c1"} yields level 12, channel "c1" and empty character and
        // class ids. The catch is reached only when jsonData cannot be parsed as a JSON object.
        try {
            JSONObject jsonObj = new JSONObject(message.jsonData);
            userLevel = jsonObj.optInt(USER_LEVEL);
            channelId = jsonObj.optString(CHANNEL_ID);
            characterId = jsonObj.optString(CHARACTER_ID);
            classId = jsonObj.optString(CLASS_ID);
        } catch (Exception e) {
            Logger.w(GamebasePluginUtil.tag, GamebasePluginUtil.makeMessage(prefix, e.toString()));

            // Returning here means Gamebase.Analytics is not called at all for a malformed
            // message.
            return;
        }

        GameUserData data = new GameUserData(userLevel);
        data.channelId = channelId;
        data.characterId = characterId;
        data.classId = classId;

        Gamebase.Analytics.setGameUserData(data);
    }

    private void traceLevelUp(UnityMessage message) {
        int userLevel = 0;
        long levelUpTime = 0;

        try {
            JSONObject jsonObj = new JSONObject(message.jsonData);
            userLevel = jsonObj.optInt(USER_LEVEL);
            // A missing levelUpTime becomes 0 through optLong, and the level-up is still traced
            // with that value.
            levelUpTime = jsonObj.optLong(LEVEL_UP_TIME);
        } catch (Exception e) {
            Logger.w(GamebasePluginUtil.tag, GamebasePluginUtil.makeMessage(prefix, e.toString()));

            return;
        }

        LevelUpData data = new LevelUpData(userLevel, levelUpTime);

        Gamebase.Analytics.traceLevelUp(data);
    }
}
