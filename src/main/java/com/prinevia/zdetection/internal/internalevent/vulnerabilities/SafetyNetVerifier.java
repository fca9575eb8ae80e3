package com.prinevia.zdetection.internal.internalevent.vulnerabilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.zcloud.ZipsZcloud;

/**
 * Judges the device's integrity on the device (no attestation service is reachable): basic
 * integrity fails on a rooted device or a test-keys build, the compatibility profile also fails on
 * an emulator. Results are kept in the "safety_net" preferences; a result that turns to false is
 * reported to the engine.
 */
final class SafetyNetVerifier {
    private SafetyNetVerifier() {
    }

    static void verify(Context ctx) {
        boolean basic = !ZDetection.isRootedOrJailbroken(ctx) && (Build.TAGS == null || !Build.TAGS.contains("test-keys"));
        boolean cts = basic && !ZDetection.isEmulator(ctx);
        SharedPreferences prefs = ctx.getSharedPreferences("safety_net", Context.MODE_PRIVATE);
        report(prefs, "basicIntegrity", basic, ZipsZcloud.threat_type.ANDROID_BASIC_INTEGRITY);
        report(prefs, "ctsProfileMatch", cts, ZipsZcloud.threat_type.ANDROID_COMPATIBILITY_TESTING);
    }

    private static void report(SharedPreferences prefs, String key, boolean value, ZipsZcloud.threat_type threat) {
        boolean previous = prefs.getBoolean(key, true);
        if (previous && !value) {
            ZipsZcloud.zIPSEvent event = ZipsZcloud.zIPSEvent.newBuilder()
                    .setThreatDetected(ZipsZcloud.zEventThreatDetected.newBuilder().setType(threat))
                    .build();
            Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, event);
        }
        prefs.edit().putBoolean(key, value).apply();
    }
}
