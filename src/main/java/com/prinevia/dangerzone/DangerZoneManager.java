/*
 * Watches Wi-Fi and location state and asks a background request task whether the current network,
 * or networks near the device, are flagged as dangerous. Hits go to a registered listener and to
 * the cloud event channel. start registers a scan-result receiver and requests a scan, and the
 * results are cached by lower-case BSSID so that a proximity lookup keeps only flagged points seen
 * in the latest scan. The connect-check setting, the proximity setting and the filter mode live in
 * the "dangerzone_pref" shared preferences and are read on each use. Location updates for
 * proximity run only while no Wi-Fi network is connected, and stop tears down both the receiver
 * and the updates.
 */
package com.prinevia.dangerzone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.prinevia.zdetection.api.v1.dangerzone.DangerZoneController;
import com.prinevia.zdetection.api.v1.dangerzone.DangerZoneListener;
import com.prinevia.zdetection.api.v1.dangerzone.DangerZoneLocation;
import com.prinevia.zdetection.api.v1.dangerzone.DangerZonePoint;
import com.prinevia.zdetection.api.v1.dangerzone.DangerZoneRequestListener;
import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.zcloud.ZipsZcloud;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class DangerZoneManager implements DangerZoneController {
    private DangerZoneListener listener = null;
    /**
     * Latest region request, kept so getPointsByBounds can cancel a previous one that is still
     * running.
     */
    private DangerZoneRequestTask pendingRequest;
    /**
     * True once location updates are registered with the location manager; guards against double
     * registration and against removing updates that were never added.
     */
    private boolean proximityInitialized = false;
    /**
     * Makes start and stop idempotent, so repeated start calls do not register the receiver twice.
     */
    private boolean started = false;
    /**
     * BSSID seen on the previous connected Wi-Fi event; it is reset to empty while disconnected,
     * so any reconnection counts as a change.
     */
    private String lastBssid = "";
    private final Handler handler = new Handler();
    private WifiManager wifiManager = null;
    private Context context = null;
    /**
     * Defaults to true; while false, location changes are ignored.
     */
    private boolean isPrimary = true;
    /**
     * Latest scan results keyed by lower-case BSSID, replaced wholesale on each scan broadcast and
     * cleared by stop.
     */
    private Map<String, ScanResult> scanResults = new HashMap<>();

    /**
     * Rebuilds the scan cache from the Wi-Fi manager on each scan-results broadcast, clearing it
     * first so access points that vanished are dropped. Any error is logged and swallowed rather
     * than thrown out of onReceive.
     */
    private final BroadcastReceiver scanResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (DangerZoneManager.this.wifiManager != null) {
                    DangerZoneManager.log("Got ScanResults: " + DangerZoneManager.this.scanResults.size());
                    DangerZoneManager.this.scanResults.clear();
                    for (ScanResult result : DangerZoneManager.this.wifiManager.getScanResults()) {
                        DangerZoneManager.log("\tResult: " + result.BSSID);
                        // Keys are lower-cased so lookups from checkLocation, which also
                        // lower-cases, match whatever case the platform reports.
                        DangerZoneManager.this.scanResults.put(result.BSSID.toLowerCase(), result);
                    }
                }
            } catch (Throwable t) {
                DangerZoneManager.log("WifiScanReceiver: " + t.toString());
            }
        }
    };
    private final long scanInterval = TimeUnit.SECONDS.toMillis(2);
    /**
     * Location fixes are checked only when the device has no Wi-Fi connection and the profile is
     * primary; otherwise they are only logged.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            DangerZoneManager.log("onLocationChanged: " + location);
            boolean isConnected = DangerZoneManager.this.isConnected();
            DangerZoneManager.log("\tisPrimary=" + DangerZoneManager.this.isPrimary);
            DangerZoneManager.log("\tisConnected=" + isConnected);
            if (isConnected || !DangerZoneManager.this.isPrimary) {
                DangerZoneManager.log("\tIgnoring the location changed event.");
            } else {
                DangerZoneManager.this.checkLocation(location);
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            DangerZoneManager.log("onProviderDisabled: " + provider);
        }

        @Override
        public void onProviderEnabled(String provider) {
            DangerZoneManager.log("onProviderEnabled: " + provider);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            DangerZoneManager.log("onStatusChanged: " + provider);
        }
    };

    /**
     * The context given here is also used later for preferences, receiver registration and the
     * location service.
     */
    public DangerZoneManager(Context context) {
        log("DangerZoneManager()");
        this.context = context;
        this.wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Reacts to a connectivity change. When connected with connect-check on, a lookup runs only if
     * the BSSID differs from the last one, so repeated events on the same access point do not
     * repeat the request, and proximity updates are then turned off. When disconnected with
     * proximity mode on, location updates start and the method returns before the disable call.
     * Reconnecting to the same BSSID after a disconnect still triggers a check, because the
     * disconnect reset lastBssid to empty.
     */
    private void processWifiChange() {
        log("processWifiChange()");
        if (isConnected()) {
            if (getRequestConnectMode()) {
                String bssid = getCurrentBssid();
                if (!TextUtils.equals(bssid, this.lastBssid)) {
                    log("BSSID changed. check current network DZ matches.");
                    checkCurrentWiFi();
                } else {
                    log("BSSID did not change on this network event. Bypassing search.");
                }
                this.lastBssid = bssid;
            }
        } else {
            this.lastBssid = "";
            if (getRequestProximityMode()) {
                enableProximityService();
                return;
            }
        }
        disableProximityService();
    }

    /**
     * Joins the non-empty SSIDs of the nearby results with commas, so SSIDs "A", "" and "B" give
     * "A,B", and sends them as a DANGERZONE_NEARBY threat event. Failures in building or sending
     * are logged and not rethrown.
     */
    private void sendNearbyWifiEvent(List<ScanResult> results) {
        try {
            String ssids = "";
            for (ScanResult result : results) {
                if (!TextUtils.isEmpty(result.SSID)) {
                    if (!TextUtils.isEmpty(ssids)) {
                        ssids = ssids + ",";
                    }
                    ssids = ssids + result.SSID;
                }
            }
            ZipsZcloud.zEventThreatDetected zThreat = ZipsZcloud.zEventThreatDetected.newBuilder().setType(ZipsZcloud.threat_type.DANGERZONE_NEARBY).setDangerzoneNearbyWifi(ssids).build();
            ZipsZcloud.zIPSEvent event = ZipsZcloud.zIPSEvent.newBuilder().setThreatDetected(zThreat).build();
            Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, event);
        } catch (Exception e) {
            ZLog.errorException("Error sending event", e);
            e.printStackTrace();
        }
    }

    /**
     * Defaults to "paranoid" when no mode is stored; an unrecognized stored value becomes NORMAL
     * through fromString.
     */
    private DangerZoneFilterMode loadFilterMode() {
        String mode = this.context.getSharedPreferences("dangerzone_pref", Context.MODE_PRIVATE).getString("filter_mode", "paranoid");
        log("getRequestFilterMode(): " + mode);
        return DangerZoneFilterMode.fromString(mode);
    }

    private static void log(String msg) {
        ZLog.i("DangerZoneManager: " + msg);
    }

    /**
     * Removes location updates only if they were registered, then clears the flag in every case,
     * including when the location service is missing or removal throws SecurityException.
     */
    private void disableProximityService() {
        log("disableProximityService()");
        log("\tproximityInitialized=" + this.proximityInitialized);
        if (this.proximityInitialized) {
            LocationManager locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager == null) {
                log("\tNo location service.");
            } else {
                try {
                    locationManager.removeUpdates(this.locationListener);
                } catch (SecurityException ex) {
                    log("\tException:" + ex);
                }
            }
        }
        this.proximityInitialized = false;
    }

    /**
     * The event carries only the DANGERZONE_CONNECTED threat type; build or send failures are
     * logged and swallowed.
     */
    private void sendConnectedEvent(String bssid) {
        try {
            ZipsZcloud.zEventThreatDetected zThreat = ZipsZcloud.zEventThreatDetected.newBuilder().setType(ZipsZcloud.threat_type.DANGERZONE_CONNECTED).build();
            ZipsZcloud.zIPSEvent event = ZipsZcloud.zIPSEvent.newBuilder().setThreatDetected(zThreat).build();
            Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, event);
        } catch (Exception e) {
            ZLog.errorException("Error sending event", e);
            e.printStackTrace();
        }
    }

    /**
     * Registers only when proximity mode is on and no registration exists. It uses the best
     * provider whether or not that provider is enabled, with at least 10 minutes and 500 metres
     * between updates. proximityInitialized becomes true only after a successful request, so a
     * null provider or an exception leaves it false and a later call can retry. A
     * SecurityException, such as one from a missing location permission, is also shown as a toast.
     */
    private void enableProximityService() {
        log("enableProximity()");
        log("\tproximityInitialized=" + this.proximityInitialized);
        log("\tgetRequestProximityMode=" + getRequestProximityMode());
        if (getRequestProximityMode() && !this.proximityInitialized) {
            LocationManager locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager == null) {
                log("\tNo location service.");
                return;
            }
            try {
                String provider = locationManager.getBestProvider(new Criteria(), false);
                log("\tprovider:" + provider);
                if (provider != null) {
                    locationManager.requestLocationUpdates(provider, TimeUnit.MINUTES.toMillis(10L), 500.0f, this.locationListener, null);
                    this.proximityInitialized = true;
                }
            } catch (SecurityException ex) {
                log("\tException:" + ex);
                Toast.makeText(this.context, "Location Exception: " + ex.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                log("\tException: " + e);
            }
        }
    }

    /**
     * Reads the BSSID through the application context's Wi-Fi service and returns empty when there
     * is no Wi-Fi service or no connection info.
     */
    private String getCurrentBssid() {
        WifiInfo wifiInfo = null;
        WifiManager man = (WifiManager) this.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (man != null) {
            wifiInfo = man.getConnectionInfo();
        }
        log("getCurrentSSBID(): wifiInfo=" + wifiInfo);
        if (wifiInfo == null) {
            return "";
        }
        return wifiInfo.getBSSID();
    }

    /**
     * An empty, null or all-zero BSSID counts as not connected; any other value counts as
     * connected.
     */
    private boolean isConnected() {
        String bssid = getCurrentBssid();
        log("isConnected(): bssid=" + bssid);
        if (TextUtils.isEmpty(bssid) || TextUtils.equals(bssid, "00:00:00:00:00:00")) {
            return false;
        }
        return true;
    }

    @Override
    public void checkCurrentWiFi() {
        WifiInfo wifiInfo = null;
        if (this.wifiManager != null) {
            wifiInfo = this.wifiManager.getConnectionInfo();
        }
        if (wifiInfo != null) {
            final WifiInfo info = wifiInfo;
            checkWiFi(info, new DangerZoneRequestListener() {
                @Override
                public void onRequestComplete(DangerZoneRequestListener.DZ_REQUEST_TYPE type, List<DangerZonePoint> points) {
                    DangerZoneManager.log("onRequestComplete: " + points.size());
                    for (DangerZonePoint point : points) {
                        if (point.isDangerous()) {
                            ZipsStatistics.logEvent("DangerZone connection warning: " + point.getSsid());
                            if (DangerZoneManager.this.listener != null) {
                                DangerZoneManager.this.listener.onDangerousConnection(info);
                            }
                            DangerZoneManager.this.sendConnectedEvent(point.getBssid());
                            return;
                        }
                    }
                }

                @Override
                public void onRequestError(DangerZoneRequestListener.DZ_REQUEST_TYPE type) {
                    DangerZoneManager.log("onRequestError:");
                }
            });
        }
    }

    @Override
    public void checkLocation(final Location location) {
        log("checkLocation(): location=" + location);
        DangerZoneRequestListener innerListener = new DangerZoneRequestListener() {
            @Override
            public void onRequestComplete(DangerZoneRequestListener.DZ_REQUEST_TYPE type, List<DangerZonePoint> points) {
                DangerZoneManager.log("onRequestComplete: " + points.size());
                List<ScanResult> nearby = new ArrayList<>();
                for (DangerZonePoint point : points) {
                    // Each returned point needs a non-null BSSID, since it is lower-cased before
                    // the cache lookup.
                    String bs = point.getBssid().toLowerCase();
                    ScanResult result = DangerZoneManager.this.getScanResult(bs);
                    if (result != null) {
                        nearby.add(result);
                    }
                }
                if (nearby.size() > 0) {
                    ZipsStatistics.logEvent("DangerZone nearby warning: " + nearby.size() + " results.");
                    if (DangerZoneManager.this.listener != null) {
                        DangerZoneManager.this.listener.onDangerousProximity(location, nearby);
                    }
                    DangerZoneManager.this.sendNearbyWifiEvent(nearby);
                }
            }

            @Override
            public void onRequestError(DangerZoneRequestListener.DZ_REQUEST_TYPE type) {
                DangerZoneManager.log("onRequestError: ");
            }
        };
        DangerZoneRequestTask task = new DangerZoneRequestTask(DangerZoneRequestListener.DZ_REQUEST_TYPE.NEAR, loadFilterMode(), innerListener);
        task.setLocation(location.getLatitude(), location.getLongitude());
        task.execute();
    }

    @Override
    public void checkWiFi(WifiInfo info, DangerZoneRequestListener listener) {
        log("checkWiFi(): " + info);
        if (info != null && !TextUtils.isEmpty(info.getSSID()) && !TextUtils.isEmpty(info.getBSSID())) {
            DangerZoneRequestTask task = new DangerZoneRequestTask(DangerZoneRequestListener.DZ_REQUEST_TYPE.CURRENT, loadFilterMode(), listener);
            task.setNetwork(info.getSSID(), info.getBSSID().toUpperCase());
            task.execute();
        }
    }

    @Override
    public boolean getIsPrimaryProfile() {
        return this.isPrimary;
    }

    @Override
    public void getPointsByBounds(DangerZoneLocation north, DangerZoneLocation south, DangerZoneRequestListener listener) {
        // Only one region request is kept: a previous one that has not finished is cancelled with
        // interruption before the new task starts. The lock keeps the check, cancel and replace
        // steps together across threads.
        synchronized (this) {
            if (this.pendingRequest != null && this.pendingRequest.getStatus() != AsyncTask.Status.FINISHED) {
                log("\tcancelling previous request.");
                this.pendingRequest.cancel(true);
            }
            this.pendingRequest = new DangerZoneRequestTask(DangerZoneRequestListener.DZ_REQUEST_TYPE.REGION, loadFilterMode(), listener);
            this.pendingRequest.setBounds(north, south);
            this.pendingRequest.execute();
        }
    }

    @Override
    public boolean getRequestConnectMode() {
        // Connect-check defaults to on when the preference has never been written.
        return this.context.getSharedPreferences("dangerzone_pref", Context.MODE_PRIVATE).getBoolean("check_on_connect_mode", true);
    }

    @Override
    public boolean getRequestProximityMode() {
        // Proximity mode defaults to off when the preference has never been written.
        return this.context.getSharedPreferences("dangerzone_pref", Context.MODE_PRIVATE).getBoolean("proximity_mode", false);
    }

    @Override
    public ScanResult getScanResult(String bssid) {
        log("getScanResults: " + bssid);
        log("\tscan count: " + this.scanResults.size());
        ScanResult result = this.scanResults.get(bssid);
        log("\tresult: " + result);
        return result;
    }

    @Override
    public void setIsPrimaryProfile(boolean isPrimary) {
        log("setIsPrimaryProfile(" + isPrimary + ")");
        // Only a false-to-true change triggers a check. The check runs before the field is
        // updated; processWifiChange does not read it.
        if (!this.isPrimary && isPrimary) {
            log("\tisPrimary toggled from false to true.. Running a check.");
            processWifiChange();
        }
        this.isPrimary = isPrimary;
    }

    @Override
    public void setListener(DangerZoneListener listener) {
        this.listener = listener;
    }

    @Override
    public void setRequestConnectMode(boolean enabled) {
        log("setRequestConnectMode(): " + enabled);
        SharedPreferences prefs = this.context.getSharedPreferences("dangerzone_pref", Context.MODE_PRIVATE);
        boolean prevMode = prefs.getBoolean("check_on_connect_mode", true);
        prefs.edit().putBoolean("check_on_connect_mode", enabled).apply();
        if (enabled && !prevMode) {
            checkCurrentWiFi();
        }
    }

    @Override
    public void setRequestProximityMode(boolean enabled) {
        log("setRequestProximityMode(): " + enabled);
        SharedPreferences prefs = this.context.getSharedPreferences("dangerzone_pref", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("proximity_mode", enabled).apply();
        // While connected, enabling only stores the preference. Location updates start on the next
        // disconnect through processWifiChange.
        if (enabled) {
            boolean isConnected = isConnected();
            if (isConnected) {
                return;
            }
            enableProximityService();
            return;
        }
        // Disabling removes location updates immediately, whatever the connection state.
        disableProximityService();
    }

    @Override
    public void start() {
        log("start()");
        if (!this.started) {
            this.started = true;
            try {
                this.context.registerReceiver(this.scanResultReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            } catch (Exception e) {
                log("Error adding SCAN_RESULTS_AVAILABLE_ACTION recevier: " + e);
            }
            this.wifiManager.startScan();
            if (getRequestConnectMode() && isConnected()) {
                log("\tChecking current network as part of initialization");
                checkCurrentWiFi();
            } else {
                log("\tBypassing current network check.");
            }
            if (!getRequestProximityMode() || isConnected()) {
                log("\tDisabling proximity check from init.");
                disableProximityService();
                return;
            }
            log("\tEnabling proximity check from init.");
            enableProximityService();
        }
    }

    @Override
    public void stop() {
        log("stop()");
        if (this.started) {
            disableProximityService();
            try {
                this.context.unregisterReceiver(this.scanResultReceiver);
            } catch (Exception e) {
            }
            this.scanResults.clear();
        }
        this.started = false;
    }
}
