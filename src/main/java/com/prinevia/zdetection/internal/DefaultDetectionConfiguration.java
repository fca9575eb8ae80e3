/*
 * Default answers to the engine's configuration hooks. Most hooks only log, or return fixed
 * values: no foreground service, auto-login on, no push token. The hooks with real work are the
 * certificate read, the device id and the screen lock. getSupportedCertificates reads bundled CA
 * certificates from the app's assets, and getDeviceId returns ANDROID_ID. lockDeviceScreen tries
 * DevicePolicyManager.lockNow, which only works when the app is an active device admin. All three
 * notification hooks return the same minimal ongoing notification.
 */
package com.prinevia.zdetection.internal;

import android.app.Notification;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import com.prinevia.zdetection.utils.ZLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;

/**
 * The configuration used until the host app sets its own: background detection without a
 * foreground notification, auto-login on, no push, Knox and device admin not available.
 */
public class DefaultDetectionConfiguration extends DetectionConfiguration {

    /**
     * The PEM certificates the app ships in assets/zdetection/ca_certs.pem, or "" without one.
     */
    @Override
    public String getSupportedCertificates() {
        Context ctx = ZDetectionInternal.getAppContext();
        // With no app context yet, the result is the same as having no certificate file.
        if (ctx == null) {
            return "";
        }
        // try-with-resources closes the asset stream. A missing asset throws IOException and ends
        // in the catch, giving "".
        try (InputStream in = ctx.getAssets().open("zdetection/ca_certs.pem")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // Reads in 4 KB chunks until read returns -1 at the end of the stream.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public void enableDeviceAdmin(Context context) {
        ZLog.i("DefaultDetectionConfiguration: device admin is not used");
    }

    @Override
    public boolean attemptAutoLogin(Context context) {
        // Always true, so the engine may log in without asking the host app.
        return true;
    }

    @Override
    public String getDeviceId(Context context) {
        // ANDROID_ID, as read from Settings.Secure.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @Override
    public void onServerLogout(Context context, String message) {
        ZLog.i("DefaultDetectionConfiguration: logged out by the server", "message", message);
    }

    @Override
    public void requestPermission(String permission) {
        ZLog.i("DefaultDetectionConfiguration: permission needed", "permission", permission);
    }

    @Override
    public void applyKnoxProtectionToPackage(Context context, String packageName, boolean isBlocked) {
        ZLog.i("DefaultDetectionConfiguration: no Knox protection", "package", packageName);
    }

    @Override
    public void applyKnoxProtectionToAddress(Context context, String address, boolean isInclude) {
        ZLog.i("DefaultDetectionConfiguration: no Knox protection", "address", address);
    }

    @Override
    public void initializeKnoxProtection(Context context) {
        ZLog.i("DefaultDetectionConfiguration: no Knox protection");
    }

    /**
     * Locks the screen when the app is an active device admin.
     */
    @Override
    public void lockDeviceScreen(Context context, String attackId, String message) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        try {
            // lockNow throws SecurityException unless the app is an active device admin. That case
            // is logged with the attack id and otherwise ignored, and the message is not shown.
            dpm.lockNow();
        } catch (SecurityException e) {
            ZLog.i("DefaultDetectionConfiguration: cannot lock the screen", "attack", attackId);
        }
    }

    @Override
    public String registerForPushNotifications(Context context) {
        // Null stands for no push registration.
        return null;
    }

    @Override
    public void onMessagesList(Context context, List messages) {
        // A null list is logged as a count of 0.
        ZLog.i("DefaultDetectionConfiguration: messages", "count", messages == null ? 0 : messages.size());
    }

    @Override
    public void onSubscriptionStarted(Context context) {
        ZLog.i("DefaultDetectionConfiguration: subscription started");
    }

    @Override
    public boolean shouldRunForeground(Context context) {
        // False keeps detection in the background.
        return false;
    }

    @Override
    public Notification createZipsInitializingNotification(Context context) {
        // The initializing, running and login-needed hooks all return the same notification, so
        // they cannot be told apart.
        return notification(context);
    }

    @Override
    public Notification createZipsRunningNotification(Context context) {
        return notification(context);
    }

    @Override
    public Notification createZipsRequiresLoginNotification(Context context) {
        return notification(context);
    }

    private Notification notification(Context context) {
        // On Android 8 and later, a channel with the id "zdetection" must be registered for this
        // notification to appear. The app's label serves as the title, and it is ongoing and at
        // minimum priority.
        return new NotificationCompat.Builder(context, "zdetection")
                .setSmallIcon(android.R.drawable.stat_sys_warning)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .build();
    }
}
