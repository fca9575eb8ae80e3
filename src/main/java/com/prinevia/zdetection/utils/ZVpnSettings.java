/*
 * Reads the DNS sinkhole's settings from preferences: the upstream resolver, the domain lists, the
 * address rules and the default-block flag. Domain getters return new list copies of the stored
 * string sets. Address getters pass each stored string through AddressRule.parse and drop any that
 * fail to parse. Nothing here writes to the preferences.
 */
package com.prinevia.zdetection.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.prinevia.zdetection.R;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Block and allow lists of the DNS sinkhole, kept in the preferences file "zvpn_settings":
 * domains as plain names, addresses as "a.b.c.d/prefix" rules.
 */
public class ZVpnSettings {
    private static final String PREFS = "zvpn_settings";

    private final SharedPreferences prefs;
    /**
     * Read once at construction and used as the fallback whenever "upstream_dns" is unset.
     */
    private final String upstreamDns;

    public ZVpnSettings(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        upstreamDns = context.getString(R.string.sinkhole_upstream_dns);
    }

    /**
     * The resolver allowed queries go to: "upstream_dns" ("host:port"), else the resource
     * sinkhole_upstream_dns.
     */
    public InetSocketAddress getUpstreamDns() {
        String hostPort = prefs.getString("upstream_dns", upstreamDns);
        int colon = hostPort.lastIndexOf(':');
        return new InetSocketAddress(hostPort.substring(0, colon), Integer.parseInt(hostPort.substring(colon + 1)));
    }

    public List<String> getBlacklistedDomains() {
        // A new list is returned so callers can change it without touching the set
        // SharedPreferences hands out.
        return new ArrayList<>(set("blacklisted_domains"));
    }

    public List<String> getWhitelistedDomains() {
        return new ArrayList<>(set("whitelisted_domains"));
    }

    public List<AddressRule> getBlacklistedAddressess() {
        return rules("blacklisted_addresses");
    }

    public List<AddressRule> getWhitelistedAddressess() {
        return rules("whitelisted_addresses");
    }

    public boolean isDefaultBlock() {
        return prefs.getBoolean("default_block", false);
    }

    private Set<String> set(String key) {
        return prefs.getStringSet(key, Collections.<String>emptySet());
    }

    private List<AddressRule> rules(String key) {
        List<AddressRule> out = new ArrayList<>();
        // The loop walks a copy of the stored set, not the instance returned by SharedPreferences.
        for (String rule : new HashSet<>(set(key))) {
            AddressRule r = AddressRule.parse(rule);
            // Entries that are not valid IPv4 rules are skipped, so one bad string does not stop
            // the rest from loading.
            if (r != null) {
                out.add(r);
            }
        }
        return out;
    }

    /**
     * An IPv4 range: the address as an unsigned 32-bit number and its network mask.
     */
    public static class AddressRule {
        public long ip;
        public long mask;
        public String address;
        public int prefixLength;

        /**
         * "a.b.c.d" or "a.b.c.d/n"; null when it is not an IPv4 rule.
         */
        static AddressRule parse(String rule) {
            String[] parts = rule.trim().split("/");
            String[] octets = parts[0].split("\\.");
            if (octets.length != 4) {
                return null;
            }
            try {
                AddressRule r = new AddressRule();
                r.address = parts[0];
                r.prefixLength = parts.length > 1 ? Integer.parseInt(parts[1]) : 32;
                if (r.prefixLength < 0 || r.prefixLength > 32) {
                    return null;
                }
                for (String o : octets) {
                    int v = Integer.parseInt(o);
                    if (v < 0 || v > 255) {
                        return null;
                    }
                    r.ip = (r.ip << 8) | v;
                }
                // For prefix 24, 0xFFFFFFFF shifted left 8 and cut to 32 bits gives 0xFFFFFF00.
                // Prefix 0 gives mask 0, which matches every address.
                r.mask = r.prefixLength == 0 ? 0L : (0xFFFFFFFFL << (32 - r.prefixLength)) & 0xFFFFFFFFL;
                return r;
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }
}
