/*
 * Groups the SafetyNet vulnerability check with the preferences it uses. check hands the work to
 * SafetyNetVerifier.verify, while the static helpers read the last stored basicIntegrity and
 * ctsProfileMatch results and store the API key, all in the private safety_net preferences file.
 */
package com.prinevia.zdetection.internal.internalevent.vulnerabilities;

import android.content.Context;
import android.content.SharedPreferences;

import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zips.internal.ZipsInternal;

public class SafetyNetChecker implements DeviceVulnerabilityCheck {

    private static SharedPreferences getPreferences(Context ctx) {
        return ctx.getSharedPreferences(SAFETYNET_PREFERENCES, Context.MODE_PRIVATE);
    }

    public static boolean getLastBasicIntegrity(Context ctx) {
        SharedPreferences prefs = getPreferences(ctx);
        // Both result getters return false when no result has been stored yet.
        return prefs.getBoolean(SAFETYNET_BASIC_INTEGRITY, false);
    }

    public static boolean getLastCtsProfileMatch(Context ctx) {
        SharedPreferences prefs = getPreferences(ctx);
        return prefs.getBoolean(SAFETYNET_CTS_PROFILE_MATCH, false);
    }

    public static void setApiKey(Context ctx, String apikey) {
        // A null or empty key is logged as an error and leaves any stored key in place, so a blank
        // value never replaces an existing one.
        if (apikey != null && !apikey.isEmpty()) {
            ZLog.i("SafetyNetChecker received new apikey from TRM");
            SharedPreferences prefs = getPreferences(ctx);
            prefs.edit().putString(SAFETYNET_APIKEY, apikey).apply();
        } else {
            ZLog.e("SafetyNetChecker - Error, attempting to set blank apikey from TRM");
        }
    }

    public SafetyNetChecker() {
    }

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public void check(Context ctx, ZipsInternal.zIPSEvent event) {
        SafetyNetVerifier.verify(ctx);
    }

    // Unique tag for the check.
    private final static String TAG = "SAFETYNET";

    // Preferences shared key for safetynet data.
    private final static String SAFETYNET_PREFERENCES = "safety_net";

    // Preference key for the apikey.
    private final static String SAFETYNET_APIKEY = "apikey";

    // Preference key for the last basicIntegrity value.
    private final static String SAFETYNET_BASIC_INTEGRITY = "basicIntegrity";

    // Preference key for the last ctsProfileMatch value.
    private final static String SAFETYNET_CTS_PROFILE_MATCH = "ctsProfileMatch";
}
