package org.wso2.iot.agent.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Static helpers over the agent's one shared preference file.
 */
public class Preference {
    private static final String PREFERENCE_FILE = "org.wso2.iot.agent";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
    }

    public static void putString(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static String getString(Context context, String key) {
        return getPreferences(context).getString(key, null);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key) {
        return getPreferences(context).getBoolean(key, false);
    }

    public static void putInt(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).apply();
    }

    public static int getInt(Context context, String key) {
        return getPreferences(context).getInt(key, 0);
    }

    public static void putLong(Context context, String key, long value) {
        getPreferences(context).edit().putLong(key, value).apply();
    }

    public static long getLong(Context context, String key) {
        return getPreferences(context).getLong(key, 0);
    }

    public static boolean hasPreferenceKey(Context context, String key) {
        return getPreferences(context).contains(key);
    }

    public static void removePreference(Context context, String key) {
        getPreferences(context).edit().remove(key).apply();
    }

    public static void registerPreference(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {
        getPreferences(context).registerOnSharedPreferenceChangeListener(listener);
    }

    public static void unRegisterPreference(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {
        getPreferences(context).unregisterOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Adds a value to the string set stored under the key.
     */
    public static void upsertStringSet(Context context, String key, String value) {
        Set<String> values = new HashSet<>(getPreferences(context).getStringSet(key, new HashSet<>()));
        values.add(value);
        getPreferences(context).edit().putStringSet(key, values).apply();
    }

    public static void putStringMap(Context context, String key, Map<String, String> map) {
        putString(context, key, new Gson().toJson(map));
    }

    /**
     * Returns the map stored under the key, or an empty map when there is none.
     */
    public static Map<String, String> getStringMap(Context context, String key) {
        String json = getString(context, key);
        if (json == null) {
            return new HashMap<>();
        }
        Map<String, String> map = new Gson().fromJson(json, new TypeToken<HashMap<String, String>>() {
        }.getType());
        return map == null ? new HashMap<>() : map;
    }

    /**
     * Returns a copy of the string set stored under the key, empty when there is none.
     */
    public static Set<String> getStringSet(Context context, String key) {
        return new HashSet<>(getPreferences(context).getStringSet(key, new HashSet<>()));
    }

    public static void putStringSet(Context context, String key, Set<String> values) {
        getPreferences(context).edit().putStringSet(key, values).apply();
    }
}
