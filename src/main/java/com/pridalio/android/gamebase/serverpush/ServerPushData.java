/*
 * The push fields as Gson reads them. A boolean whose key is missing stays false.
 */
package com.pridalio.android.gamebase.serverpush;

import com.google.gson.annotations.SerializedName;
import com.pridalio.android.gamebase.base.ValueObject;

import java.util.Map;

/**
 * One push from the platform server, e.g. {"type":"kickout","stamp":"..","isPopup":true,
 * "isLogout":true,"isDisconnect":true,"isStopHeartbeat":true,"popup":{"defaultLanguage":"en",
 * "messages":{"en":{"title":"..","message":".."}}}}; read with ValueObject.fromJson.
 */
public class ServerPushData extends ValueObject {
    /**
     * The only type for which ServerPushProcessorFactory runs a handler before passing the message
     * on.
     */
    public static final String TYPE_KICKOUT = "kickout";

    public String type;
    public String stamp;
    public boolean isDisconnect;
    public boolean isStopHeartbeat;
    public boolean isPopup;
    public boolean isLogout;
    /**
     * Holds the JSON key "popup" as nested maps, for example defaultLanguage and the messages by
     * language.
     */
    @SerializedName("popup")
    public Map<String, Object> popupMap;
}
