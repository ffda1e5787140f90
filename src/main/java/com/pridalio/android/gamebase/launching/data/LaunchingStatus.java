/*
 * The launching status code and message, plus the check for whether play is allowed.
 */
package com.pridalio.android.gamebase.launching.data;

/**
 * The launching status code and message. Codes below 300 may enter the game.
 */
public class LaunchingStatus {
    public static final int IN_SERVICE = 200;
    public static final int RECOMMEND_UPDATE = 201;
    public static final int REQUIRE_UPDATE = 300;
    public static final int BLOCKED_USER = 301;
    public static final int TERMINATED_SERVICE = 302;
    public static final int INSPECTING_SERVICE = 303;

    private int code;
    private String message;

    public LaunchingStatus(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public boolean isPlayable() {
        // 201 (RECOMMEND_UPDATE) is playable, while 300 (REQUIRE_UPDATE) and any code below 200
        // are not.
        return code >= 200 && code < 300;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
