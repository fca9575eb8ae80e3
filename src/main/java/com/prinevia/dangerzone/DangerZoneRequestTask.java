/*
 * Builds one JSON request, posts it from the AsyncTask background thread and turns the reply into
 * DangerZonePoint objects for the listener. Callers pass type and mode to the constructor and fill
 * in the request with setLocation, setNetwork or setBounds before execute. doInBackground adds
 * type and mode last and then posts. Any failure becomes null, which onPostExecute reports as
 * onRequestError. A list, even an empty one, goes to onRequestComplete.
 */
package com.prinevia.dangerzone;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.prinevia.zdetection.api.v1.dangerzone.DangerZoneLocation;
import com.prinevia.zdetection.api.v1.dangerzone.DangerZonePoint;
import com.prinevia.zdetection.api.v1.dangerzone.DangerZoneRequestListener;
import com.prinevia.zdetection.utils.ConfigStore;
import com.prinevia.zdetection.utils.JsonHttp;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One request to the Danger Zone server (ConfigStore STAT_DANGERZONE_URL). It posts the request
 * type, the filter mode and the location, network or bounds ("lat,lng" corners) as JSON, and reads
 * {"points": [{"ssid", "bssid", "capabilities", "id", "lat", "lng", "open", "forced",
 * "attacks": [{"count", "date", "datacollectiontype", "tid"}]}]}.
 */
public class DangerZoneRequestTask extends AsyncTask<Void, Void, List<DangerZonePoint>> {
    private final DangerZoneRequestListener.DZ_REQUEST_TYPE type;
    private final DangerZoneFilterMode mode;
    private final DangerZoneRequestListener listener;
    /**
     * The setters fill this on the caller's thread before execute, and doInBackground reads it
     * afterwards.
     */
    private final JSONObject request = new JSONObject();

    public DangerZoneRequestTask(DangerZoneRequestListener.DZ_REQUEST_TYPE type, DangerZoneFilterMode mode, DangerZoneRequestListener listener) {
        this.type = type;
        this.mode = mode;
        this.listener = listener;
    }

    public void setLocation(double lat, double lng) {
        put("lat", lat);
        put("lng", lng);
    }

    public void setNetwork(String ssid, String bssid) {
        put("ssid", ssid);
        put("bssid", bssid);
    }

    public void setBounds(DangerZoneLocation north, DangerZoneLocation south) {
        // Doubles are joined with Java's default formatting, so a north corner at -23.5, -46.6 is
        // sent as "-23.5,-46.6".
        put("north", north.getLatitude() + "," + north.getLongitude());
        put("south", south.getLatitude() + "," + south.getLongitude());
    }

    /**
     * JSONObject.put throws the checked JSONException, for example for a NaN or infinite double.
     * It is rethrown unchecked here so the setters need no throws clause.
     */
    private void put(String key, Object value) {
        try {
            request.put(key, value);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    protected List<DangerZonePoint> doInBackground(Void... voids) {
        try {
            String server = ConfigStore.get("STAT_DANGERZONE_URL");
            // When no URL is configured, nothing is sent, and the null result makes onPostExecute
            // call onRequestError.
            if (TextUtils.isEmpty(server)) {
                return null;
            }
            // type is sent as the enum constant's name, while mode is sent through toString.
            request.put("type", type.name()).put("mode", mode.toString());
            // A reply without a "points" array throws JSONException and is reported as an error
            // like a transport failure.
            return parse(JsonHttp.post(server, request).getJSONArray("points"));
        } catch (Exception e) {
            DangerZoneWifiPoint.log("DangerZoneRequestTask: " + e);
            return null;
        }
    }

    private static List<DangerZonePoint> parse(JSONArray points) throws Exception {
        List<DangerZonePoint> out = new ArrayList<>();
        // getJSONObject throws on an entry that is not an object, so one bad entry fails the whole
        // list.
        for (int i = 0; i < points.length(); i++) {
            JSONObject p = points.getJSONObject(i);
            // A missing lat or lng becomes "0", while the other missing strings become "".
            DangerZoneWifiPoint point = new DangerZoneWifiPoint(p.optString("ssid"), p.optString("bssid"), p.optString("capabilities"),
                    p.optString("id"), p.optString("lat", "0"), p.optString("lng", "0"), p.optBoolean("open"));
            JSONArray attacks = p.optJSONArray("attacks");
            // The null check sits in the loop condition so that a point with no attacks array
            // records none. A missing count or tid reads as 0.
            for (int j = 0; attacks != null && j < attacks.length(); j++) {
                JSONObject a = attacks.getJSONObject(j);
                point.recordAttack(a.optInt("count"), a.optString("date"), a.optString("datacollectiontype"), a.optInt("tid"));
            }
            point.setForcedDangerous(p.optBoolean("forced"));
            out.add(point);
        }
        return out;
    }

    @Override
    protected void onPostExecute(List<DangerZonePoint> points) {
        // This runs on the main thread, so the listener is called there.
        if (points == null) {
            listener.onRequestError(type);
        } else {
            listener.onRequestComplete(type, points);
        }
    }
}
