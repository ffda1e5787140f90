/*
 * One static SharedPreferences handle, set by initialize. Until then, reads return the default and
 * puts and removes do nothing.
 */
package com.pridalio.android.gamebase.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

/**
 * The SDK's SharedPreferences file, set up once by activateApp.
 */
public final class PreferencesUtil {
    private static SharedPreferences preferences;

    private PreferencesUtil() {
    }

    public static void initialize(Context context, String fileName) {
        // A second call replaces the handle, so later reads and writes use the new file.
        preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    @Nullable
    public static String getString(String key, @Nullable String defaultValue) {
        return preferences == null ? defaultValue : preferences.getString(key, defaultValue);
    }

    public static void putString(String key, @Nullable String value) {
        if (preferences != null) {
            // apply writes to disk in the background, and the new value is readable at once. By
            // SharedPreferences rules, a null value removes the key.
            preferences.edit().putString(key, value).apply();
        }
    }

    public static void remove(String key) {
        if (preferences != null) {
            preferences.edit().remove(key).apply();
        }
    }
}
