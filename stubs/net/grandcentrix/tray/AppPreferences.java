/*
 * Stand-in for Tray's AppPreferences (net.grandcentrix.tray), which no package registry serves. Only the
 * members the app calls, kept in the application's SharedPreferences (Tray keeps them in a ContentProvider).
 */
package net.grandcentrix.tray;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Each call reads or writes one key of a single private preferences file; every put and remove
 * commits synchronously and returns whether the write reached storage.
 */
public class AppPreferences {
    private final SharedPreferences preferences;

    public AppPreferences(Context context) {
        preferences = context.getSharedPreferences("tray_app_preferences", Context.MODE_PRIVATE);
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public float getFloat(String key, float defaultValue) {
        return preferences.getFloat(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public boolean put(String key, String value) {
        return preferences.edit().putString(key, value).commit();
    }

    public boolean put(String key, boolean value) {
        return preferences.edit().putBoolean(key, value).commit();
    }

    public boolean put(String key, float value) {
        return preferences.edit().putFloat(key, value).commit();
    }

    public boolean put(String key, long value) {
        return preferences.edit().putLong(key, value).commit();
    }

    public boolean remove(String key) {
        return preferences.edit().remove(key).commit();
    }
}
