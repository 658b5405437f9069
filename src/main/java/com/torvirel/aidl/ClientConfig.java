/*
 * Static wrapper over one private SharedPreferences file that holds string and boolean settings.
 * Every other method reads the field that init sets, so calling one of them before init throws
 * NullPointerException.
 */
package com.torvirel.aidl;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in SharedPreferences so they survive restarts. init must run first
 * (ClientApplication does it).
 */
public class ClientConfig {
    private static final String PREFS_NAME = "client_config";
    private static SharedPreferences preferences;

    public static void init(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * True for a key stored under either type, which tells a stored false or "" apart from an
     * absent key.
     */
    public static boolean hasValue(String key) {
        return preferences.contains(key);
    }

    public static void setValue(String key, String value) {
        // commit writes synchronously and its boolean result is ignored; a read made right after
        // sees the new value.
        preferences.edit().putString(key, value).commit();
    }

    public static void setValue(String key, boolean value) {
        preferences.edit().putBoolean(key, value).commit();
    }

    public static String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }
}
