/*
 * Static org.json helpers that build new JSONArrays from a list of objects or from two arrays,
 * keeping element order and leaving the inputs unchanged.
 */
package com.milevo.mobill.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * org.json helpers.
 */
public class JsonHelper {

    public static JSONArray toJSONArray(List<JSONObject> list) {
        JSONArray array = new JSONArray();
        // Elements go in list order, so index i of the array is list.get(i).
        for (JSONObject each : list) {
            array.put(each);
        }
        return array;
    }

    /**
     * A new array with a's elements followed by b's.
     */
    public static JSONArray concat(JSONArray a, JSONArray b) throws JSONException {
        // Neither input is changed. For example, [1,2] concatenated with [3] gives a new array
        // [1,2,3].
        JSONArray array = new JSONArray();
        for (int i = 0; i < a.length(); i++) {
            array.put(a.get(i));
        }
        for (int i = 0; i < b.length(); i++) {
            array.put(b.get(i));
        }
        return array;
    }
}
