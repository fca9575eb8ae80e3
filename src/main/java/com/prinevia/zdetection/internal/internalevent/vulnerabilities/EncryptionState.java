/*
 * Detects whether device storage is encrypted by reading the ro.crypto.state system property, and
 * reports only changes to the cloud. The result is compared with the value saved in private
 * preferences, a threat is sent when encryption is off and a mitigated event when it comes back
 * on, and the new value is then saved. check is the vulnerability-check entry point and just runs
 * checkEncryption.
 */
package com.prinevia.zdetection.internal.internalevent.vulnerabilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zips.zcloud.ZipsZcloud;

import java.lang.reflect.Method;

public class EncryptionState implements DeviceVulnerabilityCheck {

    public EncryptionState() {
    }

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public void check(Context ctx, ZipsInternal.zIPSEvent event) {
        checkEncryption(ctx);
    }

    public boolean checkEncryption(Context ctx) {
        log("checkEncryption:");
        SharedPreferences preferences = ctx.getSharedPreferences(ENCRYPTION_PREFS, Context.MODE_PRIVATE);
        // The default of true means a first run on an encrypted device sends nothing, while a
        // first run on an unencrypted one is a change and reports ENCRYPTION_NOT_ENABLED.
        boolean previousValue = preferences.getBoolean(ENCRYPTION_STATE, true);
        boolean isEncrypted = isEnabled();
        boolean valueChanged = previousValue != isEncrypted;

        log("\tpreviousValue=" + previousValue);
        log("\tisEncryptionEnabled=" + isEncrypted);

        if (valueChanged) {
            log("\tThe current value has changed..");
            ZipsZcloud.zIPSEvent event;
            ZipsZcloud.zips_event_names eventName;
            if (!isEncrypted) {
                log("\tEncryption changed to unencrypted.");
                log("\tSending ENCRYPTION_NOT_ENABLED to zCloud");
                ZipsZcloud.zEventThreatDetected zEventThreatDetected = ZipsZcloud.zEventThreatDetected.newBuilder()
                        .setType(ZipsZcloud.threat_type.ENCRYPTION_NOT_ENABLED)
                        .build();
                event = ZipsZcloud.zIPSEvent.newBuilder()
                        .setThreatDetected(zEventThreatDetected)
                        .build();
                eventName = ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED;
            } else {
                log("\tEncryption changed to encrypted.");
                log("\tSending EVENT_ENCRYPTION_MITIGATED to zCloud");
                ZipsZcloud.zEventDeveloperOptionsMitigated developerOptionsMitigated = ZipsZcloud.zEventDeveloperOptionsMitigated.newBuilder()
                        .build();
                event = ZipsZcloud.zIPSEvent.newBuilder()
                        .setDeveloperOptionsMitigated(developerOptionsMitigated)
                        .build();
                eventName = ZipsZcloud.zips_event_names.EVENT_ENCRYPTION_MITIGATED;
            }

            Zcloud.notifyZipsEvent(eventName, event);
            preferences.edit().putBoolean(ENCRYPTION_STATE, isEncrypted).apply();
        }

        return isEncrypted;

    }

    @SuppressWarnings("unchecked")
    public boolean isEnabled() {
        String encryptionProperty = "";

        try {
            Class systemProperties = Class.forName("android.os.SystemProperties");
            // SystemProperties is not public API, so its static get(key, default) is looked up by
            // reflection; the receiver passed to invoke is ignored for a static method.
            Method systemPropertiesGet = systemProperties.getMethod("get", new Class[]{String.class, String.class});

            encryptionProperty = (String) systemPropertiesGet.invoke(systemProperties, new Object[]{"ro.crypto.state", ""});
        } catch (Exception e) {
            // Any reflection failure leaves the property empty, which the return below treats as
            // not encrypted.
            e.printStackTrace();
        }

        // Any non-empty value other than unencrypted counts as encrypted: encrypted gives true,
        // while an empty value or unencrypted gives false.
        return !TextUtils.isEmpty(encryptionProperty) && !TextUtils.equals(encryptionProperty, "unencrypted");
    }


    static void log(String msg) {
        ZLog.i(TAG + ": " + msg);
    }

    private static final String TAG = "EncryptionState";
    private static final String ENCRYPTION_PREFS = "encryption_prop";
    private static final String ENCRYPTION_STATE = "encryption_state";
}
