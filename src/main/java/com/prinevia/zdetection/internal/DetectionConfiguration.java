package com.prinevia.zdetection.internal;

import android.app.Notification;
import android.content.Context;

import java.util.List;

/**
 * Configuration object for getting detection specific implementation details for a server.
 *
 * @hide
 */
public abstract class DetectionConfiguration {

    /**
     * Abstract base for the server-specific details; every method below has to be supplied by a
     * subclass.
     */
    public DetectionConfiguration(){

    }

    /**
     * The set of certificates that should be supported.
     *
     * @return string containing the certificates.
     */
    public abstract String getSupportedCertificates();

    /**
     * Requests that a device admin is enabled.
     */
    public abstract void enableDeviceAdmin(Context context);

    /**
     * Attempts an automatic login.
     */
    public abstract boolean attemptAutoLogin(Context context);

    /**
     * Generates a device id.
     *
     * @return a string value to identify the device
     */
    public abstract String getDeviceId(Context context);

    /**
     * Receives the context and a message when the server session ends.
     */
    public abstract void onServerLogout(Context context, String message);

    public abstract void requestPermission(String permission);

    //Knox functions
    public abstract void applyKnoxProtectionToPackage (Context context, String packageName, boolean isBlocked);

    public abstract void applyKnoxProtectionToAddress (Context context, String address, boolean isInclude);

    public abstract void initializeKnoxProtection (Context context);

    public abstract void lockDeviceScreen(Context context, String attackId, String message);

    /**
     * Returns the outcome of push registration as a string.
     */
    public abstract String registerForPushNotifications(Context context);

    /**
     * Handles a list of messages.
     *
     */
    public abstract void onMessagesList(Context context, List messages);

    /**
     *  Called when the subscription has started.
     *
     */
    public abstract void onSubscriptionStarted(Context context);

    /**
     * Return true if you want to allow this to run foreground
     *
     */
    public abstract boolean shouldRunForeground(Context context);

    /**
     * Each of these three builds the notification for the state named in the method: initializing,
     * running, or requiring login.
     */
    public abstract Notification createZipsInitializingNotification(Context context);

    public abstract Notification createZipsRunningNotification(Context context);

    public abstract Notification createZipsRequiresLoginNotification(Context context);
}
