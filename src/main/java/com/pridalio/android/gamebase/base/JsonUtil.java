/*
 * Converts org.json trees into plain HashMap and ArrayList values and back. toMap walks an
 * object's keys and passes each value to fromJson, which recurses into nested objects and arrays
 * and turns JSONObject.NULL into null. toJSONObject goes the other way, recursing over maps,
 * collections and Java arrays, and toJSONString serializes its result.
 */
package com.pridalio.android.gamebase.base;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Converts between Map/List values and org.json objects and text.
 */
public final class JsonUtil {
    private JsonUtil() {
    }

    /**
     * A plain value comes back from toJSONObject unchanged, so "abc" gives abc without quotes, and
     * null gives the text "null".
     */
    public static String toJSONString(Object object) throws JSONException {
        return String.valueOf(toJSONObject(object));
    }

    /**
     * Throws JSONException when the text is not a JSON object, for example "[1]".
     */
    public static Map<String, Object> toMap(String json) throws JSONException {
        return toMap(new JSONObject(json));
    }

    public static Map<String, Object> toMap(JSONObject object) throws JSONException {
        // A null object gives null rather than an empty map; fromJson never passes null here.
        if (object == null) {
            return null;
        }
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Each value is converted recursively, so {"a":{"b":[1,null]}} becomes a map holding a
            // map holding the list [1, null].
            map.put(key, fromJson(object.get(key)));
        }
        return map;
    }

    private static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(fromJson(array.get(i)));
        }
        return list;
    }

    private static Object fromJson(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            return toList((JSONArray) value);
        }
        // Compared by identity against the NULL sentinel, so a JSON null inside an object or array
        // ends up as a Java null.
        if (value == JSONObject.NULL) {
            return null;
        }
        // Strings, numbers and booleans pass through unchanged.
        return value;
    }

    /**
     * Maps become JSONObjects, collections and arrays JSONArrays; other values are returned as
     * they are (null as JSONObject.NULL).
     */
    public static Object toJSONObject(Object object) throws JSONException {
        if (object == null) {
            return JSONObject.NULL;
        }
        // Values that are already JSON are returned as they are, without converting them again.
        if (object instanceof JSONObject || object instanceof JSONArray) {
            return object;
        }
        if (object instanceof Map) {
            JSONObject json = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) object).entrySet()) {
                // Keys become text with String.valueOf, so the key 1 becomes "1". Two keys with
                // the same text keep the later one.
                json.put(String.valueOf(entry.getKey()), toJSONObject(entry.getValue()));
            }
            return json;
        }
        if (object instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) object) {
                array.put(toJSONObject(item));
            }
            return array;
        }
        // Reflection covers primitive arrays too, so int[]{1, 2} becomes [1,2].
        if (object.getClass().isArray()) {
            JSONArray array = new JSONArray();
            int length = java.lang.reflect.Array.getLength(object);
            for (int i = 0; i < length; i++) {
                array.put(toJSONObject(java.lang.reflect.Array.get(object, i)));
            }
            return array;
        }
        return object;
    }
}
