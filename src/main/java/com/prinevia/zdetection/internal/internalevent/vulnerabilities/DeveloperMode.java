/*
 * Detects whether Android developer options are turned on and reports only transitions to the
 * cloud. The current setting is compared with the value saved in private preferences, a threat
 * event is sent when it turns on and a mitigated event when it turns off, and the new value is
 * then saved. check, the vulnerability-check entry point, just runs this comparison, while
 * checkCurrentValue reads the setting alone without side effects.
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

public class DeveloperMode implements DeviceVulnerabilityCheck {

    public DeveloperMode() {
    }

    /**
     * @see DeviceVulnerabilityCheck#getTag()
     */
    @Override
    public String getTag() {
        return "DEVELOPERMODE";
    }

    /**
     * @see DeviceVulnerabilityCheck#check(Context, ZipsInternal.zIPSEvent)
     */
    @Override
    public void check(Context ctx, ZipsInternal.zIPSEvent event) {
        checkDeveloperMode(ctx);
    }

    public static boolean checkCurrentValue(Context ctx){
        try {
            if (Build.VERSION.SDK_INT < 17) {
                // Below API 17 the setting is read through Settings.Secure, from 17 on through
                // Settings.Global. A missing setting yields the default 0, which means off, and
                // any exception is logged and also treated as off.
                return Settings.Secure.getInt(ctx.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1;
            } else {
                return Settings.Global.getInt(ctx.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1;
            }
        } catch (Exception e) {
            log("Settings.Global.DEVELOPMENT_SETTINGS_ENABLED: " + e);
            return false;
        }
    }

    public static boolean checkDeveloperMode(Context ctx){
        log("checkDeveloperMode:");
        SharedPreferences preferences = ctx.getSharedPreferences(DEVELOPER_MOBE_PREFS, Context.MODE_PRIVATE);
        // The default of false means a first run with developer options off sends nothing, while a
        // first run with them on counts as a change and reports a threat.
        boolean previousValue = preferences.getBoolean(DEVELOPER_MODE, false);
        boolean isDeveloperModeEnabled = checkCurrentValue(ctx);

        boolean valueChanged = previousValue != isDeveloperModeEnabled;

        log("\tvalueChanged=" + valueChanged);
        log("\tpreviousValue=" + previousValue);
        log("\tisDeveloperModeEnabled=" + isDeveloperModeEnabled);

        if (valueChanged) {
            ZipsZcloud.zIPSEvent event;
            ZipsZcloud.zips_event_names eventName;
            if (isDeveloperModeEnabled) {
                ZipsZcloud.zEventThreatDetected zEventThreatDetected = ZipsZcloud.zEventThreatDetected.newBuilder()
                        .setType(ZipsZcloud.threat_type.DEVELOPER_OPTIONS_ON)
                        .build();
                event = ZipsZcloud.zIPSEvent.newBuilder()
                        .setThreatDetected(zEventThreatDetected)
                        .build();
                eventName = ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED;
            } else {
                ZipsZcloud.zEventDeveloperOptionsMitigated developerOptionsMitigated = ZipsZcloud.zEventDeveloperOptionsMitigated.newBuilder()
                        .build();
                event = ZipsZcloud.zIPSEvent.newBuilder()
                        .setDeveloperOptionsMitigated(developerOptionsMitigated)
                        .build();
                eventName = ZipsZcloud.zips_event_names.EVENT_DEVELOPER_OPTIONS_MITIGATED;
            }

            Zcloud.notifyZipsEvent(eventName, event);
            // The new value is saved only after the event is sent, so the next run compares
            // against the state just reported and the same state is not sent twice; apply writes
            // asynchronously.
            preferences.edit().putBoolean(DEVELOPER_MODE, isDeveloperModeEnabled).apply();
        }
        return isDeveloperModeEnabled;
    }

    /**
     * Logging utility method.
     */
    static void log(String msg) {
        ZLog.i(TAG + ": " + msg);
    }

    /**
     * TAG for Logging.
     */
    private final static String TAG = "DeveloperMode";

    private final static String DEVELOPER_MOBE_PREFS = "developer_mode";

    private final static String DEVELOPER_MODE = "developer_mode";
}
