/*
 * Immutable holder for the four addresses a simulated attack reports: attacker IP and MAC, and
 * gateway IP and MAC. They are fixed in the constructor, read through getters, and nothing stops
 * any of them from being null.
 */
package com.prinevia.zdetection.api.v1;

/**
 * Attacker and gateway addresses that a simulated network attack reports.
 */
public class ZSimulatedAttack {
    private final String ip;
    private final String mac;
    private final String gatewayIP;
    private final String gatewayMAC;

    public ZSimulatedAttack(String ip, String mac, String gatewayIP, String gatewayMAC) {
        this.ip = ip;
        this.mac = mac;
        this.gatewayIP = gatewayIP;
        this.gatewayMAC = gatewayMAC;
    }

    public String getIp() {
        return ip;
    }

    public String getMac() {
        return mac;
    }

    public String getGatewayIP() {
        return gatewayIP;
    }

    public String getGatewayMAC() {
        return gatewayMAC;
    }
}
