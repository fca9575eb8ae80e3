package com.prinevia.zdetection.internal;

import android.content.Context;
import android.text.TextUtils;

import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.Zcloud;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Keeps the push token and reads the commands the cloud leaves at the TRM commands URL. The body
 * there is one serialised command; it goes the same way as a command from the engine.
 */
public final class PushRegistrar {
    private PushRegistrar() {
    }

    public static void registerPushToken(Context context, String token) {
        context.getSharedPreferences("zcloud", Context.MODE_PRIVATE).edit().putString("PUSH_TOKEN", token).apply();
        ZipsStatistics.setStat("STAT_PUSH_TOKEN_DATE", System.currentTimeMillis());
    }

    /**
     * Reads the commands on the calling thread. An empty URL does nothing.
     */
    public static void queryCommands(String url) {
        if (TextUtils.isEmpty(url)) {
            ZLog.i("PushRegistrar: no commands url");
            return;
        }
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            try {
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    ZLog.w("PushRegistrar: commands url answered", "status", conn.getResponseCode());
                    return;
                }
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream in = conn.getInputStream()) {
                    byte[] buf = new byte[4096];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        body.write(buf, 0, n);
                    }
                }
                if (body.size() > 0) {
                    Zcloud.cloudCommand(body.toByteArray());
                }
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            ZLog.errorException("PushRegistrar: reading commands failed", e);
        }
    }

    /**
     * Like queryCommands, on a thread of its own.
     */
    public static void fetchCommands(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                queryCommands(url);
            }
        }, "PushRegistrar").start();
    }
}
