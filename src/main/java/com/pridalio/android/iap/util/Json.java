package com.pridalio.android.iap.util;

import org.json.JSONObject;

/**
 * JSON text of a value made of maps, collections and plain values.
 */
public class Json {

    private final Object mValue;

    public Json(Object value) {
        mValue = value;
    }

    @Override
    public String toString() {
        return String.valueOf(JSONObject.wrap(mValue));
    }
}
