package com.prinevia.zdetection.db.model;

/**
 * A Wi-Fi access point, by BSSID, that the engine must not report.
 */
public class WifiWhitelist {
    public Long _id;
    public String bssid;
}
