/*
 * Supplies the detection configuration hooks for this library. Device id and supported
 * certificates are delegated to a DefaultDetectionConfiguration. Three hooks build notifications
 * that open the app's launch activity, and the rest return fixed values or do nothing. Auto-login
 * is always attempted, push registration returns an empty string, and foreground running is
 * declined.
 */
package com.prinevia.zdetection.api.v1;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import androidx.core.app.NotificationCompat;

import com.prinevia.zdetection.internal.DefaultDetectionConfiguration;
import com.prinevia.zdetection.internal.DetectionConfiguration;

import java.util.List;

public class ZiapDetectionConfiguration extends DetectionConfiguration {
	/**
	 * Private default configuration, created with this object, that answers the delegated queries.
	 */
	private final DetectionConfiguration configuration = new DefaultDetectionConfiguration();

	@Override
	public void applyKnoxProtectionToAddress(Context context, String deviceIPWithSubnet, boolean blockAllIPAddressesExceptFor) {
	}

	@Override
	public void applyKnoxProtectionToPackage(Context context, String packageName, boolean hideAppCompletely) {

	}

	@Override
	public boolean attemptAutoLogin(Context context) {
		return true;
	}

	@Override
	public Notification createZipsInitializingNotification(Context context) {
		// The launch intent is null when the package has no launcher activity, so the flags are
		// added only when it exists; together they start the app in a fresh task, clearing any
		// existing one.
		Intent i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (i != null) {
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setOngoing(true);
		builder.setOnlyAlertOnce(true);
		// With request code 0 and flags 0, an equal launch intent yields the same PendingIntent
		// each time, so the notifications built here share it.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, i, 0);
		builder.setContentIntent(contentIntent);

		int sdkVersion = Build.VERSION.SDK_INT;
		// Minimum priority is set only on API levels above 16; on older levels the builder's
		// default priority is kept.
		if (sdkVersion > 16) {
			builder.setPriority(NotificationCompat.PRIORITY_MIN);
		}

		Notification notification = builder.build();
		return notification;
	}

	@Override
	public Notification createZipsRequiresLoginNotification(Context context) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		// Unlike the initializing and running notifications, this one is dismissible, cancels
		// itself when tapped, and gets no minimum priority.
		builder.setOngoing(false);
		builder.setOnlyAlertOnce(true);
		builder.setAutoCancel(true);

		Intent i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (i != null) {
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		}


		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, i, 0);
		builder.setContentIntent(contentIntent);

		Notification n = builder.build();
		return n;
	}

	@Override
	public Notification createZipsRunningNotification(Context context) {
		Intent i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (i != null) {
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		}

		// Built the same way as the initializing notification: ongoing, alerting once, and at
		// minimum priority above API 16.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setOngoing(true);
		builder.setOnlyAlertOnce(true);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, i, 0);
		builder.setContentIntent(contentIntent);

		int sdkVersion = Build.VERSION.SDK_INT;
		if (sdkVersion > 16) {
			builder.setPriority(NotificationCompat.PRIORITY_MIN);
		}

		Notification notification = builder.build();
		return notification;
	}

	@Override
	public void enableDeviceAdmin(Context context) {

	}

	@Override
	public String getDeviceId(Context context) {
		return configuration.getDeviceId(context);
	}

	@Override
	public String getSupportedCertificates() {
		return configuration.getSupportedCertificates();
	}

	@Override
	public void initializeKnoxProtection(Context context) {

	}

	@Override
	public void lockDeviceScreen(Context context, String lockMessage, String unlockScreenMessage) {

	}

	@Override
	public void onMessagesList(Context context, List messages) {

	}

	@Override
	public void onServerLogout(Context context, String logoutDescription) {

	}

	@Override
	public void onSubscriptionStarted(Context context) {

	}

	@Override
	public String registerForPushNotifications(Context context) {
		return "";
	}

	@Override
	public void requestPermission(String permission) {

	}

	@Override
	public boolean shouldRunForeground(Context ctx) {
		return false;
	}
}
