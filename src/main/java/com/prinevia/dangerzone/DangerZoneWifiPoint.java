/*
 * Holds one Wi-Fi access point returned by a danger-zone lookup, together with attack counts
 * accumulated from its records. recordAttack adds each record's count to the total and, depending
 * on the threat's severity from TRMHelper, to the elevated or critical count. Once the point is
 * dangerous, it also tracks the latest parsed attack date. A point is dangerous when forced or
 * when either severity count is positive.
 */
package com.prinevia.dangerzone;

import com.prinevia.zdetection.TRMHelper;
import com.prinevia.zdetection.api.v1.dangerzone.DangerZonePoint;
import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;
import com.prinevia.zdetection.utils.ZLog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DangerZoneWifiPoint implements DangerZonePoint {
    private String bssid;
    private String capabilities;
    private int criticalCount;
    private int elevatedCount;
    private boolean forcedDangerous;
    private String id;
    private Date lastAttackDate;
    private String latitude;
    private String longitude;
    private boolean open;
    private String ssid;
    private int totalCount;

    /**
     * Counts start at zero, so the point is not dangerous until attacks are recorded or it is
     * forced.
     */
    DangerZoneWifiPoint(String ssid, String bssid, String capabilities, String id, String latitude, String longitude, boolean open) {
        this.totalCount = 0;
        this.elevatedCount = 0;
        this.criticalCount = 0;
        this.lastAttackDate = null;
        this.forcedDangerous = false;
        this.ssid = ssid;
        this.bssid = bssid;
        this.capabilities = capabilities;
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.open = open;
    }

    static void log(String msg) {
        ZLog.i("DangerZoneWifiPoint: " + msg);
    }

    private boolean isCriticalThreat(int tid) {
        if (TRMHelper.INSTANCE.getSeverityForThreat(tid) == ThreatSeverity.CRITICAL) {
            return true;
        }
        return false;
    }

    private boolean isElevatedThreat(int tid) {
        if (TRMHelper.INSTANCE.getSeverityForThreat(tid) == ThreatSeverity.IMPORTANT) {
            return true;
        }
        return false;
    }

    /**
     * A threat rated IMPORTANT counts as elevated and one rated CRITICAL counts as critical; any
     * other severity adds only to totalCount. Dates are parsed as yyyy-MM-ddTHH:mm:ss in the
     * default time zone. For example, count 3 for a CRITICAL threat on a fresh point gives total 3
     * and critical 3, and its date becomes the last attack date.
     */
    void recordAttack(int count, String date, String datacollectiontype, int tid) {
        DateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        this.totalCount += count;
        if (isElevatedThreat(tid)) {
            this.elevatedCount += count;
        } else if (isCriticalThreat(tid)) {
            this.criticalCount += count;
        }
        // Dates from records that leave the point non-dangerous are skipped, even if it becomes
        // dangerous later; an unparseable date is logged and leaves lastAttackDate unchanged.
        if (isDangerous()) {
            try {
                Date atkDate = fmt.parse(date);
                // Keeps the latest date, so an earlier or equal date does not replace it.
                if (this.lastAttackDate == null || atkDate.after(this.lastAttackDate)) {
                    this.lastAttackDate = atkDate;
                }
            } catch (Exception e) {
                log("\tException: " + e);
            }
        }
    }

    /**
     * Forcing makes isDangerous true regardless of the counts.
     */
    void setForcedDangerous(boolean forced) {
        this.forcedDangerous = forced;
    }

    @Override
    public String getBssid() {
        return this.bssid;
    }

    @Override
    public String getCapabilities() {
        return this.capabilities;
    }

    @Override
    public int getCriticalCount() {
        return this.criticalCount;
    }

    @Override
    public int getElevatedCount() {
        return this.elevatedCount;
    }

    @Override
    public String getId() {
        return this.id;
    }

    @Override
    public Date getLastAttackDate() {
        return this.lastAttackDate;
    }

    /**
     * Parses the stored latitude text on each call; non-numeric text throws NumberFormatException
     * and null throws NullPointerException.
     */
    @Override
    public double getLat() {
        return Double.valueOf(this.latitude).doubleValue();
    }

    /**
     * Parses the longitude text the same way as getLat, with the same exceptions.
     */
    @Override
    public double getLng() {
        return Double.valueOf(this.longitude).doubleValue();
    }

    @Override
    public String getSsid() {
        return this.ssid;
    }

    @Override
    public boolean isDangerous() {
        if (this.forcedDangerous || this.elevatedCount > 0 || this.criticalCount > 0) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isOpen() {
        return this.open;
    }

    @Override
    public String toString() {
        return "DangerZoneWifiPoint: [" + this.ssid + "," + this.bssid + "," + this.capabilities + "," + this.id + ",elevated=" + this.elevatedCount + ",critical=" + this.criticalCount + "]";
    }
}
