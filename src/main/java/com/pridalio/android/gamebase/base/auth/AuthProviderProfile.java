package com.pridalio.android.gamebase.base.auth;

import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pridalio.android.gamebase.base.JsonUtil;
import com.pridalio.android.gamebase.base.log.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * The base class of social network provider's user's profile class
 */
public abstract class AuthProviderProfile {
    /**
     * Can be null only through the Map constructor, which is why toJsonString and toString check
     * for null.
     */
    public final Map<String, Object> data;

    public AuthProviderProfile() {
        data = new HashMap<>();
    }

    /**
     * @param profile a object that represent user's profile
     */
    public AuthProviderProfile(@NonNull Object profile) {
        Map profileMap;
        try {
            // Round-trips the object through JSON to get a plain Map. Gson reads JSON numbers back
            // as Double, so 7 becomes 7.0. On failure, data is an empty map, not null.
            Gson gson = new GsonBuilder().create();
            String jsonString = gson.toJson(profile);

            profileMap = gson.fromJson(jsonString, Map.class);
        } catch (Exception e) {

            Logger.e("AuthProviderProfile", "Exception occured when parsing the object with json.\n" + e.toString());
            profileMap = new HashMap();
        }

        data = profileMap;
    }

    /**
     * Keeps the caller's map itself, so put and putAll also change that map.
     */
    public AuthProviderProfile(Map<String, Object> data) {
        this.data = data;
    }

    public Object get(String key) {
        return data.get(key);
    }

    /**
     * Return an unique user id received from idp service provider.
     */
    abstract public String getUserId();


    public void put(String key, Object value) {
        data.put(key, value);
    }

    /**
     * Add all of key/value pairs to the profile data
     *
     * @param societyProfileData The social network's user's additional data
     */
    public void putAll(Map<String, Object> societyProfileData) {
        data.putAll(societyProfileData);
    }

    /**
     * Return the profile data wrapped under "information" as a JSON string
     *
     * @return JSON string, or null if there is no data or it can't be converted
     */
    public String toJsonString() {

        if (data == null) {
            return null;
        }

        // Wraps the data one level deep, giving the shape {"information": {...data}}.
        Map<String, Object> result = new HashMap<String, Object>() {{
            put("information", data);
        }};

        try {
            return JsonUtil.toJSONString(result);
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return data == null ? null : data.toString();
    }
}
