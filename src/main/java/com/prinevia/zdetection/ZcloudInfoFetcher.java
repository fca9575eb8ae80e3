package com.prinevia.zdetection;

/**
 * Network details for the engine, in the forms it takes.
 */
public final class ZcloudInfoFetcher {
    private ZcloudInfoFetcher() {
    }

    /**
     * An IPv4 address as Android's DhcpInfo holds it (first octet in the low byte) in dotted form.
     */
    public static String intToIp(int ip) {
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >>> 24) & 0xFF);
    }
}
