/*
 * Detects whether USB debugging (adb) is enabled and reports only changes to the cloud.
 * checkUsbDebugging compares the current setting with the value saved in private preferences and
 * sends USB_DEBUGGING_ON as a threat when it turns on, or a usb-debugging-mitigated event when it
 * turns off, then saves the new value. check is the vulnerability-check entry point that runs it,
 * and checkCurrentValue reads the setting alone without side effects.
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

public class UsbDebugging implements DeviceVulnerabilityCheck {

	public UsbDebugging(){
	}

    @Override
	public String getTag() {
		return TAG;
	}

	@Override
	public void check(Context ctx, ZipsInternal.zIPSEvent event) {
		checkUsbDebugging(ctx);
	}

    public static boolean checkCurrentValue(Context ctx){
        try {
            if (Build.VERSION.SDK_INT < 17) {
                // Below API 17 the flag is read from Settings.Secure, from 17 on from
                // Settings.Global. A missing setting defaults to 0, which means off, and any
                // exception is logged and also treated as off.
                return Settings.Secure.getInt(ctx.getContentResolver(), Settings.Secure.ADB_ENABLED, 0) == 1;
            } else {
                return Settings.Global.getInt(ctx.getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1;
            }
        } catch (Exception e) {
            log("Settings.Global.ADB_ENABLED: " + e);
            return false;
        }
    }

    public static boolean checkUsbDebugging(Context ctx){
        log("--> checkUsbDebugging()");
        SharedPreferences preferences = ctx.getSharedPreferences(USB_DEBUGGING_PREFS, Context.MODE_PRIVATE);
        // The default of false means a first run with debugging off sends nothing, while a first
        // run with it on is a change and reports the threat.
        boolean previousValue = preferences.getBoolean(USB_DEBUGGING, false);
        boolean isUsbDebuggingEnabled = checkCurrentValue(ctx);

        boolean valueChanged = previousValue != isUsbDebuggingEnabled;

        log("    valueChanged=" + valueChanged);
        log("    isUsbDebuggingEnabled=" + isUsbDebuggingEnabled);

        if (valueChanged) {
            ZipsZcloud.zIPSEvent event;
            ZipsZcloud.zips_event_names eventName;
            if (isUsbDebuggingEnabled) {
                ZipsZcloud.zEventThreatDetected zEventThreatDetected = ZipsZcloud.zEventThreatDetected.newBuilder()
                        .setType(ZipsZcloud.threat_type.USB_DEBUGGING_ON)
                        .build();
                event = ZipsZcloud.zIPSEvent.newBuilder()
                        .setThreatDetected(zEventThreatDetected)
                        .build();
                eventName = ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED;
            } else {
                ZipsZcloud.zEventUsbDebuggingMitigated zEventUsbDebuggingMitigated = ZipsZcloud.zEventUsbDebuggingMitigated.newBuilder()
                        .build();
                event = ZipsZcloud.zIPSEvent.newBuilder()
                        .setUsbDebuggingMitigated(zEventUsbDebuggingMitigated)
                        .build();
                eventName = ZipsZcloud.zips_event_names.EVENT_USB_DEBUGGING_MITIGATED;
            }

            Zcloud.notifyZipsEvent(eventName, event);

            // Saving after the send means the next run compares against the reported state, so
            // each transition is sent once.
            preferences.edit().putBoolean(USB_DEBUGGING, isUsbDebuggingEnabled).apply();
        }

        log("<-- checkUsbDebugging()");
        return isUsbDebuggingEnabled;
    }

    static void log(String msg) {
		ZLog.i("UsbDebugging: " + msg);
	}

	private final static String TAG = "USBDEBUGGING";

    private final static String USB_DEBUGGING_PREFS = "usb_debugging";

    private final static String USB_DEBUGGING = "usb_debugging";
}
