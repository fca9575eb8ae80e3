package com.prinevia.zdetection.api.v1.enums;

/**
 * Threat severities, declared from the least to the most severe: severity filters compare ordinals.
 */
public enum ThreatSeverity {
    HIDDEN, LOW, IMPORTANT, CRITICAL
}
