/*
 * Sends the level-up through the analytics body, adding the new level and its time in epoch
 * milliseconds.
 */
package com.pridalio.android.gamebase.analytics.request;

import com.pridalio.android.gamebase.analytics.data.GameUserData;
import com.pridalio.android.gamebase.analytics.data.LevelUpData;

/**
 * Records a level-up, with the player's current data, for the signed-in user.
 */
public class SetLevelUpDataRequest extends SetGameUserDataRequest {
    public static final String API_ID = "analytics.setLevelUpData";

    public SetLevelUpDataRequest(LevelUpData levelUpData, GameUserData gameUserData, AnalyticsClient client) {
        super(API_ID, gameUserData, client);
        // This is put after the player data, so userLevel is written again with the level-up's
        // value. levelUpData must not be null.
        put("userLevel", levelUpData.userLevel);
        put("levelUpTime", levelUpData.levelUpTime);
    }
}
