package com.pridalio.android.gamebase.network;

import org.json.JSONObject;

/**
 * A server answer: {"id": n, "api": apiId, "header": {"isSuccessful": bool, "resultCode": int,
 * "resultMessage": text}, "result": {...}, "errorData": {...}} (result and errorData optional).
 */
public class Response {
    protected final JSONObject json;

    public Response(JSONObject json) {
        this.json = json;
    }

    private JSONObject header() {
        JSONObject header = json.optJSONObject("header");
        return header == null ? new JSONObject() : header;
    }

    public boolean isSuccess() {
        return header().optBoolean("isSuccessful", false);
    }

    public int getResultCode() {
        return header().optInt("resultCode", 0);
    }

    public String getResultMessage() {
        return header().optString("resultMessage", "");
    }

    public String getErrorMessage() {
        return isSuccess() ? null : getResultMessage();
    }
}
