/*
 * Collects optional attacker and gateway addresses on one zEventThreatDetected builder, then sets
 * a threat type on it and wraps it in a zIPSEvent. The setters return this so that calls can be
 * chained. threatEvent is the shortcut for an event that carries no addresses.
 */
package com.prinevia.zdetection;

import com.prinevia.zips.zcloud.ZipsZcloud;

/**
 * Builds threat-detected events for the engine. Addresses left null are left out of the event.
 */
public final class ZipsEventBuilder {
    /**
     * Shared by all the setters and by buildThreatEvent. A second build call reuses the same
     * builder, so addresses set earlier stay set, while the type is overwritten.
     */
    private final ZipsZcloud.zEventThreatDetected.Builder threat = ZipsZcloud.zEventThreatDetected.newBuilder();

    private ZipsEventBuilder() {
    }

    public static ZipsEventBuilder newBuilder() {
        return new ZipsEventBuilder();
    }

    public static ZipsZcloud.zIPSEvent threatEvent(int threatType) {
        return newBuilder().buildThreatEvent(threatType);
    }

    public ZipsEventBuilder setIp(String ip) {
        if (ip != null) {
            threat.setIp(ip);
        }
        return this;
    }

    public ZipsEventBuilder setMac(String mac) {
        if (mac != null) {
            threat.setMac(mac);
        }
        return this;
    }

    public ZipsEventBuilder setGatewayMac(String gatewayMac) {
        if (gatewayMac != null) {
            threat.setGatewayMac(gatewayMac);
        }
        return this;
    }

    public ZipsEventBuilder setGatewayIp(String gatewayIp) {
        if (gatewayIp != null) {
            threat.setGatewayIp(gatewayIp);
        }
        return this;
    }

    /**
     * Throws IllegalArgumentException for a number the engine's threat_type does not have.
     */
    public ZipsZcloud.zIPSEvent buildThreatEvent(int threatType) {
        // forNumber on a generated protobuf enum returns null for numbers the enum does not
        // define, which is what the check below relies on.
        ZipsZcloud.threat_type type = ZipsZcloud.threat_type.forNumber(threatType);
        if (type == null) {
            throw new IllegalArgumentException("Unknown threat type: " + threatType);
        }
        // The threat builder is built into the event here, together with the type just set on it.
        return ZipsZcloud.zIPSEvent.newBuilder().setThreatDetected(threat.setType(type)).build();
    }
}
