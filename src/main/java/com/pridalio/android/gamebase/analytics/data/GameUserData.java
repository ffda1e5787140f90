package com.pridalio.android.gamebase.analytics.data;

import com.google.gson.annotations.SerializedName;

/**
 * The player's level, channel, character and character class sent to analytics.
 */
public class GameUserData {
    public int userLevel;
    public String channelId;
    public String characterId;
    @SerializedName("characterClassId")
    public String classId;

    public GameUserData(int userLevel) {
        this.userLevel = userLevel;
    }

    /**
     * Copies the fields the other object has set (a level above 0, non-empty texts) over this one.
     */
    public void mergeWith(GameUserData other) {
        if (other == null) {
            return;
        }
        if (other.userLevel > 0) {
            userLevel = other.userLevel;
        }
        if (other.channelId != null && !other.channelId.isEmpty()) {
            channelId = other.channelId;
        }
        if (other.characterId != null && !other.characterId.isEmpty()) {
            characterId = other.characterId;
        }
        if (other.classId != null && !other.classId.isEmpty()) {
            classId = other.classId;
        }
    }
}
