package com.pridalio.android.gamebase.serverpush;

import com.google.gson.Gson;

/**
 * What a ServerPushEvent receives: the push type and the push itself as JSON text. toString gives
 * the JSON sent to Unity.
 */
public class ServerPushEventMessage {
    public final String type;
    public final String data;

    public ServerPushEventMessage(ServerPushData serverPushData) {
        this.type = serverPushData.type;
        this.data = serverPushData.toJsonString();
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
