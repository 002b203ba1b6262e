/*
 * Wraps the private "app_preferences" file. Each getInstance call makes a new wrapper over that
 * same file. putString saves in the background through apply, and getString returns "" for missing
 * keys.
 */
package com.norvozo.claptofindmobilephone.preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String settings of the app, kept in its own shared preferences.
 */
public class AppPreferences {

    private final SharedPreferences prefs;

    private AppPreferences(Context context) {
        prefs = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
    }

    public static AppPreferences getInstance(Context context) {
        return new AppPreferences(context);
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    /**
     * Gives "" when the key is unset.
     */
    public String getString(String key) {
        return prefs.getString(key, "");
    }
}
