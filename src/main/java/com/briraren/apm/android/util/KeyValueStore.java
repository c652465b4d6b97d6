package com.briraren.apm.android.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.briraren.apm.android.BrirarenAPM;

import java.util.HashMap;
import java.util.Map;

/**
 * Small persistent store: one SharedPreferences file per name, reached through the agent's
 * context. Without a context, reads give their defaults and writes are dropped.
 */
public class KeyValueStore {
    /**
     * Appended to every key written by save, and stripped again by its readers.
     */
    private static final String SAVED_KEY_MARKER = "a";

    private static SharedPreferences preferences(String file) {
        Context context = BrirarenAPM.getContext();
        if (context == null) {
            return null;
        }
        return context.getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    public static String getString(String file, String key, String defaultValue) {
        SharedPreferences preferences = preferences(file);
        return preferences == null ? defaultValue : preferences.getString(key, defaultValue);
    }

    public static void putString(String file, String key, String value) {
        SharedPreferences preferences = preferences(file);
        if (preferences != null) {
            preferences.edit().putString(key, value).commit();
        }
    }

    public static long getLong(String file, String key, long defaultValue) {
        SharedPreferences preferences = preferences(file);
        return preferences == null ? defaultValue : preferences.getLong(key, defaultValue);
    }

    public static void putLong(String file, String key, long value) {
        SharedPreferences preferences = preferences(file);
        if (preferences != null) {
            preferences.edit().putLong(key, value).commit();
        }
    }

    /**
     * Stores the value under the key plus one marker character.
     */
    public static void save(String file, String key, String value) {
        putString(file, key + SAVED_KEY_MARKER, value);
    }

    /**
     * Every stored entry of the file, keys as stored; null when the file is empty.
     */
    public static Map<String, String> readAll(String file) {
        SharedPreferences preferences = preferences(file);
        Map<String, ?> stored = preferences == null ? null : preferences.getAll();
        if (stored == null || stored.isEmpty()) {
            return null;
        }
        Map<String, String> entries = new HashMap<>();
        for (Map.Entry<String, ?> entry : stored.entrySet()) {
            entries.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return entries;
    }

    /**
     * Removes an entry written by save, given the key it was saved with.
     */
    public static void remove(String file, String key) {
        SharedPreferences preferences = preferences(file);
        if (preferences != null) {
            preferences.edit().remove(key + SAVED_KEY_MARKER).commit();
        }
    }
}
