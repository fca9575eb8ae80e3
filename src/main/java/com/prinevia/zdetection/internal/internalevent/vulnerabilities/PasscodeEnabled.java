/*
 * Detects whether a secure lock screen is set and reports only changes to the cloud. checkPasscode
 * compares isEnabled with the value saved in private preferences and sends PASSCODE_NOT_ENABLED as
 * a threat when no lock is set, or a passcode-mitigated event when one is. It then saves the new
 * value; check is the vulnerability-check entry point that runs it.
 */
package com.prinevia.zdetection.internal.internalevent.vulnerabilities;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zips.zcloud.ZipsZcloud;

/**
 * This class detects if the pin/passcode lock is enabled.
 *
 * @hide
 */
public class PasscodeEnabled implements DeviceVulnerabilityCheck {

    /**
     * Default constructor.
     */
    public PasscodeEnabled() {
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
        checkPasscode(ctx);
    }

    /**
     * Runs the test to determine if the pin/pass is set for this device.
     *
     * @param ctx the context
     */
    public void checkPasscode(Context ctx) {
        log("checkPasscode:");
        SharedPreferences preferences = ctx.getSharedPreferences(PASS_CODE, Context.MODE_PRIVATE);
        // The default of true means a first run on a device with a lock sends nothing, while a
        // first run without one counts as a change and reports the threat.
        boolean previousValue = preferences.getBoolean(PASSCODE_ENABLED, true);
        boolean isEnabled = isEnabled(ctx);
        boolean valueChanged = previousValue != isEnabled;
        log("\tisEnabled=" + isEnabled);
        log("\tpreviousValue=" + previousValue);

        if (valueChanged) {
            log("\tValue changed. Checking for threat.");
            ZipsZcloud.zIPSEvent event;
            ZipsZcloud.zips_event_names eventName;
            if (!isEnabled) {
                log("\tThere is no pin/pass set on this device.");
                log("\tSending threat PASSCODE_NOT_ENABLED to zCloud");
                ZipsZcloud.zEventThreatDetected zEventThreatDetected = ZipsZcloud.zEventThreatDetected.newBuilder()
                        .setType(ZipsZcloud.threat_type.PASSCODE_NOT_ENABLED)
                        .build();
                event = ZipsZcloud.zIPSEvent.newBuilder()
                        .setThreatDetected(zEventThreatDetected)
                        .build();
                eventName = ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED;
            } else {
                log("\tThere is now a pin/pass set on this device.");
                log("\tSending threat EVENT_PASSCODE_MITIGATED to zCloud");
                ZipsZcloud.zEventDeveloperOptionsMitigated developerOptionsMitigated = ZipsZcloud.zEventDeveloperOptionsMitigated.newBuilder()
                        .build();
                event = ZipsZcloud.zIPSEvent.newBuilder()
                        .setDeveloperOptionsMitigated(developerOptionsMitigated)
                        .build();
                eventName = ZipsZcloud.zips_event_names.EVENT_PASSCODE_MITIGATED;
            }

            Zcloud.notifyZipsEvent(eventName, event);
            // Saving after the send makes the next run compare against the state just reported, so
            // each state is sent once until it changes again; apply writes asynchronously.
            preferences.edit().putBoolean(PASSCODE_ENABLED, isEnabled).apply();
        }
    }

    /**
     * Checks if a pin/passcode is set for the device.
     *
     * @see KeyguardManager#isKeyguardSecure()
     *
     * @param ctx the context
     * @return true if there is a pin code set up for the device.
     */
    public boolean isEnabled(Context ctx) {
        boolean bAvailable = false;
        // isKeyguardSecure needs API 16. Below that the result stays false, which checkPasscode
        // reads as no passcode and so reports a threat on the first run.
        if (Build.VERSION.SDK_INT >= 16) {
            KeyguardManager keyguardManager = (KeyguardManager) ctx.getSystemService(
                    Context.KEYGUARD_SERVICE);
            // isKeyguardSecure is true for a PIN, pattern or password, or a locked SIM; a
            // swipe-only lock gives false.
            bAvailable = keyguardManager.isKeyguardSecure();
        } else {
            log("\tThis version of Android is too old to check for the presence of a pin/passcode.");
        }
        return bAvailable;
    }

    /**
     * Logging utility method.
     */
    static void log(String msg) {
        ZLog.i(TAG + ": " + msg);
    }
    // Unique tag for logging.
    private static final String TAG = "PasscodeEnabled";
    private static final String PASS_CODE = "passcode";
    private static final String PASSCODE_ENABLED = "passcode_enabled";
}
