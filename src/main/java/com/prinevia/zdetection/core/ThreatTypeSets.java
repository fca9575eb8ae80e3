/*
 * Builds sets of threat type ids per category by asking the threat model itself rather than
 * keeping fixed lists. idsOf sets each ThreatType's value on one Threat and keeps the values for
 * which getThreatCategory returns the requested category.
 */
package com.prinevia.zdetection.core;

import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.enums.ThreatCategory;
import com.prinevia.zdetection.db.model.Threat;

import java.util.HashSet;
import java.util.Set;

/**
 * Threat type ids by category, as the threat model classifies them. Each call returns a new set
 * the caller may change.
 */
public final class ThreatTypeSets {
    private ThreatTypeSets() {
    }

    public static Set<Integer> getNetworkThreatTypeIds() {
        return idsOf(ThreatCategory.NETWORK);
    }

    public static Set<Integer> getAppThreatTypeIds() {
        return idsOf(ThreatCategory.APPLICATION);
    }

    public static Set<Integer> getDeviceThreatTypeIds() {
        return idsOf(ThreatCategory.DEVICE);
    }

    private static Set<Integer> idsOf(ThreatCategory category) {
        Set<Integer> ids = new HashSet<>();
        // A single probe is reused, and only threatInternalId changes per type. A new HashSet is
        // returned on each call.
        Threat probe = new Threat();
        for (ThreatType type : ThreatType.values()) {
            probe.threatInternalId = type.getValue();
            if (probe.getThreatCategory() == category) {
                ids.add(type.getValue());
            }
        }
        return ids;
    }
}
