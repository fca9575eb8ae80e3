package com.prinevia.zdetection.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateFormat;

import com.prinevia.zdetection.internal.ZDetectionInternal;

import java.util.Date;

/**
 * Counters, dates and flags of the SDK, kept in the preferences file "zcore_stats". logEvent
 * writes the event to the log and keeps the last one. Before the SDK has an app context, reads
 * give 0 or the default and writes are dropped.
 */
public final class ZipsStatistics {
    private static final String PREFS = "zcore_stats";

    private ZipsStatistics() {
    }

    private static SharedPreferences prefs() {
        Context ctx = ZDetectionInternal.getAppContext();
        return ctx == null ? null : ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void logEvent(String event) {
        ZLog.i("[stat] " + event);
        setStat("STAT_LAST_EVENT", event);
    }

    public static void setStat(String key, long value) {
        SharedPreferences p = prefs();
        if (p != null) {
            p.edit().putLong(key, value).apply();
        }
    }

    public static void setStat(String key, String value) {
        SharedPreferences p = prefs();
        if (p != null) {
            p.edit().putString(key, value).apply();
        }
    }

    public static long getLStat(String key) {
        SharedPreferences p = prefs();
        return p == null ? 0L : p.getLong(key, 0L);
    }

    public static void setBooleanStat(String key, boolean value) {
        SharedPreferences p = prefs();
        if (p != null) {
            p.edit().putBoolean(key, value).apply();
        }
    }

    public static boolean getBooleanStat(String key, boolean defValue) {
        SharedPreferences p = prefs();
        return p == null ? defValue : p.getBoolean(key, defValue);
    }

    /**
     * A time in milliseconds as the device's date and time; 0 reads "never".
     */
    public static String formatDate(Context context, long millis) {
        if (millis <= 0L) {
            return "never";
        }
        Date date = new Date(millis);
        return DateFormat.getDateFormat(context).format(date) + " " + DateFormat.getTimeFormat(context).format(date);
    }
}
