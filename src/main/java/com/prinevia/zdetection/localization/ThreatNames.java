package com.prinevia.zdetection.localization;

import com.prinevia.zdetection.api.v1.ThreatType;

import java.util.Locale;

/**
 * Names of threat types: the type's constant name, and a readable form of it
 * ("ARP_MITM" reads "Arp Mitm"). An id no type has gives "UNKNOWN" / "Unknown".
 */
public final class ThreatNames {
    public static final ThreatNames INSTANCE = new ThreatNames();

    private ThreatNames() {
    }

    public CharSequence getThreatTypeName(int threatId) {
        ThreatType type = ThreatType.getThreatType(threatId);
        return type == null ? "UNKNOWN" : type.name();
    }

    public CharSequence getThreatName(int threatId) {
        StringBuilder sb = new StringBuilder();
        for (String word : getThreatTypeName(threatId).toString().split("_")) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(word.charAt(0)).append(word.substring(1).toLowerCase(Locale.US));
        }
        return sb.toString();
    }
}
