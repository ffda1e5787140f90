/*
 * Builds the analytics body: the six AnalyticsClient values first, then the player fields of
 * GameUserData when one is given.
 */
package com.pridalio.android.gamebase.analytics.request;

import com.pridalio.android.gamebase.analytics.data.GameUserData;
import com.pridalio.android.gamebase.network.Request;

/**
 * Records the player's level, channel, character and class for the signed-in user.
 */
public class SetGameUserDataRequest extends Request {
    public static final String API_ID = "analytics.setGameUserData";

    public SetGameUserDataRequest(GameUserData gameUserData, AnalyticsClient client) {
        this(API_ID, gameUserData, client);
    }

    /**
     * The API name is a parameter so that SetLevelUpDataRequest can reuse this body under its own
     * API.
     */
    SetGameUserDataRequest(String apiId, GameUserData gameUserData, AnalyticsClient client) {
        super(apiId);
        put("appId", client.appId);
        put("appVersion", client.appVersion);
        put("serverApiVersion", client.serverApiVersion);
        put("userId", client.getUserId());
        put("accessToken", client.getAccessToken());
        put("gamebaseToken", client.getGamebaseToken());
        // With null player data only the client fields go out. A GameUserData made without a level
        // sends 0.
        if (gameUserData != null) {
            put("userLevel", gameUserData.userLevel);
            put("channelId", gameUserData.channelId);
            put("characterId", gameUserData.characterId);
            put("classId", gameUserData.classId);
        }
    }
}
