package com.prinevia.zdetection.utils;

import android.util.Log;

/**
 * The SDK's log: a message followed by optional key/value pairs, written to logcat under one tag.
 */
public final class ZLog {
    private static final String TAG = "ZDetection";

    private ZLog() {
    }

    public static void i(String msg, Object... keyValues) {
        Log.i(TAG, format(msg, keyValues));
    }

    public static void d(String msg, Object... keyValues) {
        Log.d(TAG, format(msg, keyValues));
    }

    public static void w(String msg, Object... keyValues) {
        Log.w(TAG, format(msg, keyValues));
    }

    public static void e(String msg, Object... keyValues) {
        Log.e(TAG, format(msg, keyValues));
    }

    public static void errorException(String msg, Throwable t) {
        Log.e(TAG, msg, t);
    }

    public static void infoException(String msg, Throwable t) {
        Log.i(TAG, msg, t);
    }

    /**
     * "msg key=value key=value"; an odd last item is written alone.
     */
    static String format(String msg, Object... keyValues) {
        StringBuilder sb = new StringBuilder(String.valueOf(msg));
        for (int i = 0; i < keyValues.length; i += 2) {
            sb.append(' ').append(keyValues[i]);
            if (i + 1 < keyValues.length) {
                sb.append('=').append(keyValues[i + 1]);
            }
        }
        return sb.toString();
    }
}
