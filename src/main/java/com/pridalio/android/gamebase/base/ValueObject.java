package com.pridalio.android.gamebase.base;

import com.google.gson.Gson;

/**
 * A data object that converts to and from JSON with Gson (static and transient fields excluded).
 */
public abstract class ValueObject {
    private static final Gson GSON = new Gson();

    public String toJsonString() {
        return GSON.toJson(this);
    }

    public static <T> T fromJson(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }

    @Override
    public String toString() {
        return toJsonString();
    }
}
