package com.prinevia.zdetection.api.v1.dangerzone;

import android.location.Location;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;

import java.util.List;

/**
 * The listener to get notified when the device proximity to a danger zone changes
 * or when a dangerous connection is detected
 */
public interface DangerZoneListener {

    /**
     * Notifies a Device Entered into a danger zone due proximity
     * @param location Location where the devices entered to the Danger Zone
     * @param list List of ScanResults from each access point detected
     */
    void onDangerousProximity(Location location, List<ScanResult> list);

    /**
     * Notifies a device connection to an access point which is considered highly dangerous
     * @param wifiConnection WifiInfo currently connected
     */
    void onDangerousConnection(WifiInfo wifiConnection);
}
