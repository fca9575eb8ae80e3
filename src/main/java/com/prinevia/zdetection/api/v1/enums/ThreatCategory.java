package com.prinevia.zdetection.api.v1.enums;

/**
 * What a threat targets.
 */
public enum ThreatCategory {
    APPLICATION, DEVICE, NETWORK, UNKNOWN
}
