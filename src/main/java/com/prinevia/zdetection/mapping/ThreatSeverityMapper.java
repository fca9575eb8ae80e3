/*
 * Translates engine event severities to the API's ThreatSeverity.
 */
package com.prinevia.zdetection.mapping;

import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;
import com.prinevia.zips.zcloud.ZipsZcloud.zEventSendApplicationSettings.event_severity;

/**
 * Maps the engine's severity levels to the API's.
 */
public final class ThreatSeverityMapper {
    private ThreatSeverityMapper() {
    }

    /**
     * Critical, important and low map one to one; the default catches every other value. The
     * severity must not be null, because a switch on a null enum throws NullPointerException.
     */
    public static ThreatSeverity toThreatSeverity(event_severity severity) {
        switch (severity) {
            case SEVERITY_CRITICAL:
                return ThreatSeverity.CRITICAL;
            case SEVERITY_IMPORTANT:
                return ThreatSeverity.IMPORTANT;
            case SEVERITY_LOW:
                return ThreatSeverity.LOW;
            default:
                return ThreatSeverity.HIDDEN;
        }
    }
}
