package com.pridalio.android.gamebase.observer;

import com.google.gson.Gson;

import java.util.Map;

/**
 * One state change: its type (e.g. "launching") and its data (for a launching status change the
 * new status code and message). toString gives the JSON sent to Unity.
 */
public class ObserverMessage {
    public static final String TYPE_LAUNCHING = "launching";

    public final String type;
    public final Map<String, Object> data;

    public ObserverMessage(String type, Map<String, Object> data) {
        this.type = type;
        this.data = data;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
