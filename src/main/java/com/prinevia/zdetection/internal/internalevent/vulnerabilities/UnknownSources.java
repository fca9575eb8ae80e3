/*
 * Detects whether installing apps from unknown sources is allowed and reports only changes to the
 * cloud. checkUnknownSources picks how to read the current state by API level and compares it with
 * the value saved in private preferences. It sends UNKNOWN_SOURCES_ON as a threat when installs
 * become allowed and an unknown-sources-mitigated event when they are disallowed, then saves the
 * new value; check is the vulnerability-check entry point that runs it.
 */
package com.prinevia.zdetection.internal.internalevent.vulnerabilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zips.zcloud.ZipsZcloud;

public class UnknownSources implements DeviceVulnerabilityCheck {

	public UnknownSources(){
	}

    /**
     * @see DeviceVulnerabilityCheck#getTag()
     */
    @Override
    public String getTag() {
        return TAG;
    }

	/**
	 * @see DeviceVulnerabilityCheck#check(Context, ZipsInternal.zIPSEvent)
	 */
	@Override
	public void check(Context ctx, ZipsInternal.zIPSEvent event) {
		checkUnknownSources(ctx);
	}

    public static boolean checkCurrentValue(Context ctx){
        try {
            // The two-argument getInt throws SettingNotFoundException when the setting is absent;
            // that case is logged and treated as not allowed.
            return Settings.Secure.getInt(ctx.getContentResolver(),
                    Settings.Secure.INSTALL_NON_MARKET_APPS) == 1;
        } catch (Settings.SettingNotFoundException e) {
            log("Settings.Secure.INSTALL_NON_MARKET_APPS: " + e);
            return false;
        }
    }

    public static boolean checkUnknownSources(Context ctx){
        log("--> checkUnknownSources()");
        SharedPreferences preferences = ctx.getSharedPreferences(UNKNOWN_SOURCES_PREFS, Context.MODE_PRIVATE);
        // The default of false means a first run where unknown sources are not allowed sends
        // nothing, while a first run where they are counts as a change and reports the threat.
        boolean previousValue = preferences.getBoolean(UNKNOWN_SOURCES, false);
        boolean canInstallFromOtherSources;

        // From API 26 the global INSTALL_NON_MARKET_APPS setting no longer governs installs, so
        // the value comes from checkUnknownSourcesGrantedPermissionCurrentValue; below 26 the
        // secure setting is read.
        if (Build.VERSION.SDK_INT >= 26) {
            canInstallFromOtherSources = checkUnknownSourcesGrantedPermissionCurrentValue(ctx);
        } else {
            canInstallFromOtherSources = checkCurrentValue(ctx);
        }

        boolean valueChanged = previousValue != canInstallFromOtherSources;

        log("    valueChanged=" + valueChanged);
        log("    canInstallFromOtherSources=" + canInstallFromOtherSources);

        if (valueChanged) {
            ZipsZcloud.zIPSEvent event;
            ZipsZcloud.zips_event_names eventName;
            if (canInstallFromOtherSources) {
                ZipsZcloud.zEventThreatDetected zEventThreatDetected = ZipsZcloud.zEventThreatDetected.newBuilder()
                        .setType(ZipsZcloud.threat_type.UNKNOWN_SOURCES_ON)
                        .build();
                event = ZipsZcloud.zIPSEvent.newBuilder()
                        .setThreatDetected(zEventThreatDetected)
                        .build();
                eventName = ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED;
            } else {
                ZipsZcloud.zEventUnknownSourceMitigated zEventUnknownSourceMitigated = ZipsZcloud.zEventUnknownSourceMitigated.newBuilder()
                        .build();
                event = ZipsZcloud.zIPSEvent.newBuilder()
                        .setUnknownSourcesMitigated(zEventUnknownSourceMitigated)
                        .build();
                eventName = ZipsZcloud.zips_event_names.EVENT_UNKNOWN_SOURCES_MITIGATED;
            }

            Zcloud.notifyZipsEvent(eventName, event);

            preferences.edit().putBoolean(UNKNOWN_SOURCES, canInstallFromOtherSources).apply();
        }

        log("<-- checkUnknownSources()");
        return canInstallFromOtherSources;
    }

    /**
     * Logs and returns false. Combined with the false default, this means no event is sent on API
     * 26 and above unless a true value was saved on an earlier run.
     */
    public static boolean checkUnknownSourcesGrantedPermissionCurrentValue(Context ctx) {
        log("--> checkUnknownSourcesGrantedPermission()");
        log("    no app with permission for unknown sources");
        return false;
    }

    static void log(String msg) {
		ZLog.i("UnknownSources: " + msg);
	}

    private static final String TAG = "UNKNOWNSOURCES";

    private final static String UNKNOWN_SOURCES_PREFS = "unknown_sources";

    private final static String UNKNOWN_SOURCES = "unknown_sources";
}
