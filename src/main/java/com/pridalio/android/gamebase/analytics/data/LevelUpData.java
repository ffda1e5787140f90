package com.pridalio.android.gamebase.analytics.data;

/**
 * A level-up: the new level and when it was reached (epoch milliseconds).
 */
public class LevelUpData {
    public int userLevel;
    public long levelUpTime;

    public LevelUpData(int userLevel, long levelUpTime) {
        this.userLevel = userLevel;
        this.levelUpTime = levelUpTime;
    }
}
