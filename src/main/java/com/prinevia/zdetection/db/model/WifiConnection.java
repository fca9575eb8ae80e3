package com.prinevia.zdetection.db.model;

/**
 * A connection to a Wi-Fi access point and when it was made.
 */
public class WifiConnection {
    public Long _id;
    public String bssid;
    public long connectTime;
}
