/*
 * Checks a list of URLs against the site-insight server off the main thread and reports the
 * outcome to a UrlScanResultIF. doInBackground reads the server address from ConfigStore, posts
 * the URLs and returns the reply's "results" array. If any step fails, it stores the exception in
 * error and returns null. onPostExecute then runs on the main thread and, depending on that return
 * value, reports either the one error for every requested URL or one verdict per result object.
 */
package com.prinevia.urlscan;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.prinevia.zdetection.api.v1.siteinsight.UrlScanResultIF;
import com.prinevia.zdetection.utils.ConfigStore;
import com.prinevia.zdetection.utils.JsonHttp;
import com.prinevia.zdetection.utils.ZLog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

/**
 * Asks the site-insight server (ConfigStore STAT_SITEINSIGHT_URL) about URLs: it posts
 * {"urls": [...]} and reads {"results": [{"url": ..., "malicious": true|false}, ...]}.
 */
public class UrlScanTask extends AsyncTask<Void, Void, JSONArray> {
    private final List<String> urls;
    private final UrlScanResultIF result;
    /**
     * Set only by doInBackground when the scan fails, and read by onPostExecute for the error
     * callbacks.
     */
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
            // A reply without a "results" array throws JSONException here, which ends in the same
            // error path as a network failure.
            return JsonHttp.post(server, new JSONObject().put("urls", new JSONArray(urls))).getJSONArray("results");
        } catch (Exception e) {
            ZLog.errorException("UrlScanTask: scan failed", e);
            error = e;
            // Null is the failure signal that onPostExecute checks.
            return null;
        }
    }

    @Override
    protected void onPostExecute(JSONArray results) {
        // On failure, each URL that was asked about gets its own error callback carrying the same
        // exception.
        if (results == null) {
            for (String url : urls) {
                result.onUrlScanError(url, error);
            }
            return;
        }
        // Verdicts are matched by the "url" field of each result, not by position. A URL the
        // server leaves out gets no callback, and an empty array gives no callbacks at all.
        for (int i = 0; i < results.length(); i++) {
            JSONObject r = results.optJSONObject(i);
            if (r != null) {
                // A missing "url" comes through as "" and a missing "malicious" as false.
                result.onUrlScanResult(r.optString("url"), r.optBoolean("malicious"));
            }
        }
    }
}
