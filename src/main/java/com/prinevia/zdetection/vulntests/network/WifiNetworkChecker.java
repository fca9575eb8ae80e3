/*
 * Logs the Wi-Fi details it is given. When a BSSID is present, it also inserts a row with that
 * BSSID and the current time into the provider's Wi-Fi URI. SSID, gateway and DNS values are only
 * logged, never stored.
 */
package com.prinevia.zdetection.vulntests.network;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.prinevia.zdetection.db.contentprovider.ZDetectionProvider;
import com.prinevia.zdetection.utils.ZLog;

/**
 * Records the Wi-Fi network the device is on in the provider's Wi-Fi connections.
 */
public final class WifiNetworkChecker {
    private WifiNetworkChecker() {
    }

    public static void checkNetwork(Context context, String bssid, String ssid, String gateway, String dns1, String dns2) {
        ZLog.i("WifiNetworkChecker: network", "ssid", ssid, "bssid", bssid, "gateway", gateway, "dns1", dns1, "dns2", dns2);
        // With a null or empty BSSID nothing is stored, but the values were already logged above.
        if (TextUtils.isEmpty(bssid)) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("bssid", bssid);
        values.put("connectTime", System.currentTimeMillis());
        context.getContentResolver().insert(ZDetectionProvider.getContentUriWifi(context), values);
    }
}
