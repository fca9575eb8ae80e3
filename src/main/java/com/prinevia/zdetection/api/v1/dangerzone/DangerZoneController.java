/*
 * Declares the operations for controlling the danger zone: a start and stop lifecycle, area, Wi-Fi
 * and location checks, scan-result lookup by BSSID, mode flags with matching getters, and
 * registration of a DangerZoneListener.
 */
package com.prinevia.zdetection.api.v1.dangerzone;

import android.location.Location;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;

/**
 * Controller to interact with the DangerZone
 */
public interface DangerZoneController {
    void start();

    void stop();

    /**
     * The area is given by two opposite corners, and its results go to the supplied request
     * listener.
     */
    void getPointsByBounds(DangerZoneLocation topLeft, DangerZoneLocation bottomRight, DangerZoneRequestListener requestListener);

    void checkWiFi(WifiInfo wifiInfo, DangerZoneRequestListener requestListener);

    void checkCurrentWiFi();

    void checkLocation(Location location);

    ScanResult getScanResult(String bssid);

    void setRequestConnectMode(boolean requestConnectMode);

    boolean getRequestConnectMode();

    void setRequestProximityMode(boolean requestProximityMode);

    boolean getRequestProximityMode();

    void setIsPrimaryProfile(boolean isPrimaryProfile);

    boolean getIsPrimaryProfile();

    void setListener(DangerZoneListener listener);
}
