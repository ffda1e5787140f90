package com.pridalio.android.gamebase.network;

import com.pridalio.android.gamebase.base.JsonUtil;
import com.pridalio.android.gamebase.base.network.RequestType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request to the platform server: its API id and a JSON body. NetworkManager sends it in the
 * envelope {"id": n, "api": apiId, "body": {...}}; the answer echoes the id (see Response).
 */
public abstract class Request {
    private final RequestType requestType;
    private final JSONObject body = new JSONObject();

    protected Request(String apiId) {
        this.requestType = new RequestType(apiId);
    }

    public RequestType getRequestType() {
        return requestType;
    }

    public String getApiId() {
        return requestType.getApiId();
    }

    /**
     * Adds a body value; Maps and Lists become JSON, a null value leaves the key out.
     */
    protected final void put(String key, Object value) {
        if (value == null) {
            return;
        }
        try {
            body.put(key, JsonUtil.toJSONObject(value));
        } catch (JSONException e) {
            throw new IllegalArgumentException(key, e);
        }
    }

    public String toJsonString(long id) {
        try {
            return new JSONObject().put("id", id).put("api", getApiId()).put("body", body).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
