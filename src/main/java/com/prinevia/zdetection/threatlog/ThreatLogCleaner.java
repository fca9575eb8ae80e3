package com.prinevia.zdetection.threatlog;

import android.content.Context;

import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.threats.ThreatUtil;

import java.io.File;

/**
 * Removes malware threats that are gone from the device: installed malware no longer installed,
 * and downloaded malware whose file no longer exists.
 */
public final class ThreatLogCleaner {
    private ThreatLogCleaner() {
    }

    public static void clean(Context context) {
        for (Threat threat : ThreatUtil.getAllMalwareThreats()) {
            boolean gone = ThreatUtil.isDownloadedMalware(threat)
                    ? !new File(threat.getMalwarePath()).exists()
                    : !ThreatUtil.isInstalledMalware(threat);
            if (gone) {
                ThreatUtil.removeThreatLogs(context, threat);
            }
        }
    }
}
