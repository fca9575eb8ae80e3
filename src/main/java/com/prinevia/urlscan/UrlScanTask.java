package com.prinevia.urlscan;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.prinevia.zdetection.api.v1.siteinsight.UrlScanResultIF;
import com.prinevia.zdetection.utils.ConfigStore;
import com.prinevia.zdetection.utils.ZLog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Scanner;

/**
 * Asks the site-insight server (ConfigStore STAT_SITEINSIGHT_URL) about URLs: it posts
 * {"urls": [...]} and reads {"results": [{"url": ..., "malicious": true|false}, ...]}.
 */
public class UrlScanTask extends AsyncTask<Void, Void, JSONArray> {
    private final List<String> urls;
    private final UrlScanResultIF result;
    private Exception error;

    public UrlScanTask(List<String> urls, UrlScanResultIF result) {
        this.urls = urls;
        this.result = result;
    }

    @Override
    protected JSONArray doInBackground(Void... voids) {
        try {
            String server = ConfigStore.get("STAT_SITEINSIGHT_URL");
            if (TextUtils.isEmpty(server)) {
                throw new IllegalStateException("No site insight server set");
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(server).openConnection();
            try {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(new JSONObject().put("urls", new JSONArray(urls)).toString().getBytes(StandardCharsets.UTF_8));
                }
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IllegalStateException("Site insight server answered " + conn.getResponseCode());
                }
                try (InputStream in = conn.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
                    return new JSONObject(s.useDelimiter("\\A").next()).getJSONArray("results");
                }
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            ZLog.errorException("UrlScanTask: scan failed", e);
            error = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(JSONArray results) {
        if (results == null) {
            for (String url : urls) {
                result.onUrlScanError(url, error);
            }
            return;
        }
        for (int i = 0; i < results.length(); i++) {
            JSONObject r = results.optJSONObject(i);
            if (r != null) {
                result.onUrlScanResult(r.optString("url"), r.optBoolean("malicious"));
            }
        }
    }
}
