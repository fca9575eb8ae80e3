package com.prinevia.zdetection.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.prinevia.zdetection.internal.ZDetectionInternal;

/**
 * Cloud-supplied settings (scan and Danger Zone URLs, ...), kept in the app's preferences file
 * "zconfig_store". Before the SDK has an app context, get returns null and set is dropped.
 */
public final class ConfigStore {
    private static final String PREFS = "zconfig_store";

    private ConfigStore() {
    }

    private static SharedPreferences prefs() {
        Context ctx = ZDetectionInternal.getAppContext();
        return ctx == null ? null : ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static String get(String key) {
        SharedPreferences p = prefs();
        return p == null ? null : p.getString(key, null);
    }

    public static void set(String key, String value) {
        SharedPreferences p = prefs();
        if (p != null) {
            p.edit().putString(key, value).apply();
        }
    }
}
