package com.pridalio.android.gamebase.network;

import org.json.JSONObject;

public class GamebaseResponse extends Response {
    public GamebaseResponse(JSONObject json) {
        super(json);
    }

    /**
     * The whole answer as JSON text.
     */
    public String toJsonString() {
        return json.toString();
    }

    /**
     * The "result" part (a JSONObject), or null.
     */
    public Object getResultObject() {
        return json.opt("result");
    }

    /**
     * The "errorData" part of a failure (a JSONObject), or null.
     */
    public Object getErrorData() {
        return json.opt("errorData");
    }
}
