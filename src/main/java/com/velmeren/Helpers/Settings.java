/*
 * Stores typed values in one private SharedPreferences file named "settings", reached through the
 * application context, so every call reads and writes the same values.
 */
package com.velmeren.Helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.velmeren.isskit.Helpers.ActivityManagerBase;

/**
 * The app's preferences.
 */
public class Settings {
    private static final String PREFERENCES_NAME = "settings";

    private static SharedPreferences preferences() {
        return ActivityManagerBase.getApplicationContext()
                .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return preferences().getBoolean(key, defaultValue);
    }

    public static void setBoolean(String key, boolean value) {
        // apply writes to disk asynchronously, while the new value is visible in memory to the
        // next get at once.
        preferences().edit().putBoolean(key, value).apply();
    }

    public static String getString(String key, String defaultValue) {
        return preferences().getString(key, defaultValue);
    }

    public static void setString(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }

    /**
     * Null when the key has no value.
     */
    public static Integer getInteger(String key) {
        // contains is checked first so that a missing key gives null rather than 0.
        return preferences().contains(key) ? preferences().getInt(key, 0) : null;
    }

    public static void setInteger(String key, Integer value) {
        // Passing null removes the key, so getInteger then gives null.
        if (value == null) {
            preferences().edit().remove(key).apply();
        } else {
            preferences().edit().putInt(key, value).apply();
        }
    }
}
