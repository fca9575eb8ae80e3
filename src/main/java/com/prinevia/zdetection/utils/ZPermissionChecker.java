/*
 * Decides whether the app should prompt for runtime permissions and, when asked, runs that prompt
 * through ZPermissionCheckActivity and reports the outcome to a listener. needsCheck combines the
 * app version stored in the "version" preferences, whether any required permission is currently
 * denied, and the stored launch count. checkPermissions registers a receiver for
 * "permission.check.result", then launches the activity. The receiver reads the granted, denied
 * and denied-forever lists from the broadcast, unregisters itself and passes the lists to the
 * listener. Per-permission request counts are kept separately as a JSON object in the
 * "permission_log" preferences.
 */
package com.prinevia.zdetection.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.prinevia.zdetection.service.ZPermissionCheckActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Checks and launches Android Permissions.
 *
 */
public class ZPermissionChecker {


    public static final int PERMISSIONS_REQUESTED_RESULT = 99;
    public static final int PHONE_STATE_DENIED_FOREVER = 500;

    private Context context;
    private ZPermissionResultIF resultListener;
    private SharedPreferences versionPrefs;
    /**
     * Passed unchanged to ZPermissionCheckActivity.launch on every permission check.
     */
    private boolean alwaysShowJustification = false;

    public enum VersionStatus {
        INITIAL_VERSION, NEW_VERSION, SAME_VERSION
    }

    /**
     * Only the two-argument checkPermissions skips duplicates; setRequiredPermissions and the
     * manifest constructor append as given.
     */
    private final ArrayList<String> requiredPermissions = new ArrayList<>();

    /**
     * Reacts only to "permission.check.result". A missing extra becomes an empty list, so the
     * listener never receives a null list.
     */
    private BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            log("Received: " + intent.getAction());

            if (intent.getAction().equals("permission.check.result")) {

                ArrayList<String> granted =
                        intent.getStringArrayListExtra("granted_key");
                ArrayList<String> denied =
                        intent.getStringArrayListExtra("denied_key");
                ArrayList<String> deniedForever =
                        intent.getStringArrayListExtra("denied_dont_ask_key");

                if (granted == null) {
                    granted = new ArrayList<>();
                }
                if (denied == null) {
                    denied = new ArrayList<>();
                }
                if (deniedForever == null) {
                    deniedForever = new ArrayList<>();
                }

                for(String perm : granted){
                    log("Permission Granted: " + perm);
                }

                for (String perm: denied){
                    log("Permission Denied: " + perm);
                }

                for (String perm: deniedForever){
                    log("Permission Denied Don't Ask: " + perm);
                }

                log("Processed all permission responses..");

                // Unregistering before the callback means a listener that calls checkPermissions
                // again gets a fresh registration; unregistering afterwards would remove that new
                // registration.
                unregisterPermissionReceiver();
                // report the result to the listener
                if (resultListener != null) {
                    resultListener.onPermissionResult(granted, denied, deniedForever);
                } else {
                    log("permissionCheckCallback is NULL");
                }
            }
        }
    };


    /**
     * When obtainFromManifest is true, every permission the manifest requests becomes required.
     */
    public ZPermissionChecker(Context context, boolean obtainFromManifest){

        this.context = context;
        versionPrefs = context.getSharedPreferences("version", Context.MODE_PRIVATE);

        if(obtainFromManifest) {
            setRequiredPermissions(getPermissionsFromManifest());
        }
    }

    public ZPermissionChecker(Context context){
        this.context = context;
        versionPrefs = context.getSharedPreferences("version", Context.MODE_PRIVATE);
    }

    private void log(String message, Object... args) {
        ZLog.i("ZPermissionChecker(" + hashCode() + "): " + message, args);
    }

    private void unregisterPermissionReceiver() {
        log("removePermissionReceiver()");
        if (context != null) {
            try {
                // Unregistering a receiver that is not registered throws IllegalArgumentException,
                // for example after a result was already handled. Any such exception is ignored.
                context.unregisterReceiver(permissionReceiver);
            } catch (Exception e) {
                // eat the exception as it probably has not been registered
            }

        }
    }

    private void registerPermissionReceiver() {
        log("registerPermissionReciever()");
        if (context != null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("permission.check.result");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // From API 33 the receiver is registered as not exported, so broadcasts from other
                // apps do not reach it.
                context.registerReceiver(permissionReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(permissionReceiver, intentFilter);
            }
        }
    }


    /**
     * Returns false below API 23 or with no context. Otherwise it stops at the first permission
     * reported as PERMISSION_DENIED.
     */
    private boolean hasDeniedPermission() {
        boolean atLeastOneDenied = false;

        if ((context != null) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {

            // if all granted, then these should all be granted
            for (String p : requiredPermissions) {
                if (context.checkSelfPermission(p) == PackageManager.PERMISSION_DENIED) {
                    atLeastOneDenied = true;
                    break;
                }
            }
        }
        log("hasDeniedPermission(): " + atLeastOneDenied);
        return atLeastOneDenied;
    }

    protected void launchPermissionCheck() {

        log("Checking Permissions: size=" + requiredPermissions.size() +
                " alwaysShowJustification=" + alwaysShowJustification);

        // resultListener must already be set, because it is dereferenced here; checkPermissions
        // sets it before this runs.
        Intent justificationIntent = resultListener.getJustificationIntent();
        if (justificationIntent != null) {
            // transfer the required permissions into the justification intent for display as necessary
            ArrayList<CharSequence> perms = new ArrayList<>();
            // The copy is needed because putCharSequenceArrayListExtra takes an ArrayList of
            // CharSequence, not of String.
            perms.addAll(requiredPermissions);
            justificationIntent.putCharSequenceArrayListExtra("permissions", perms);
        }
        ZPermissionCheckActivity.launch(context, requiredPermissions, justificationIntent, alwaysShowJustification);
    }

    protected boolean isLaunchCountMultiple(int value) {
        // With a launch count of 9 and a value of 3 this is true; with 10 it is false. A count of
        // 0 is a multiple of any value. needsCheck never passes a value of 0 or less here, so the
        // modulo cannot divide by zero.
        return getLaunchCount() % value == 0;
    }


    public boolean checkPermissions(ZPermissionResultIF listener) {

        log("checkPermissions(): requiredPermission=" + requiredPermissions.toString());
        for (String p : requiredPermissions){
            log("\tChecking: " + p);
        }

        resultListener = listener;
        log("\tListener: " + resultListener);

        // The receiver is registered before the activity launches, so the result broadcast cannot
        // arrive before anyone listens. The method always returns true.
        registerPermissionReceiver();
        launchPermissionCheck();
        return true;

    }

    public boolean checkPermissions(ZPermissionResultIF listener, List<String> permissions) {
        // Added permissions stay in the list for later calls on this instance.
        for (String p : permissions) {
            if (!requiredPermissions.contains(p)) {
                requiredPermissions.add(p);
            }
        }

        return checkPermissions(listener);
    }

    public int getLaunchCount() {
        return versionPrefs.getInt("app_launch_count", 0);
    }

    public int getPermissionRequestCount(String permission) {

        // A missing key gives 0. So does unparsable JSON, which is also logged.
        String json = context.getSharedPreferences("permission_log", Context.MODE_PRIVATE).getString("permissions", "{}");
        int result = 0;

        try {
            JSONObject j = new JSONObject(json);
            if (j.has(permission)) {
                result = j.getInt(permission);
            }
        } catch (JSONException e) {
            log("\tJSONException: " + e);
        }

        log("getPermissionRequestCount("+ permission + "): " + result);
        return result;
    }


    public ArrayList<String> getPermissionsFromManifest(){
        ArrayList<String> permissions = new ArrayList<>();

        try {
            log("Required Permissions from Manifest:");
            // Any exception, including one from a null requestedPermissions array, is logged and
            // the method returns an empty list.
            permissions.addAll(Arrays.asList(context.getPackageManager()
                   .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS)
                   .requestedPermissions));


            for(String s : permissions){
                log("\tAdding: " + s);
            }
        } catch(Exception ex){
            log("Exception! " + ex);
        }

        return permissions;
    }

    /**
     * Gets the version status of the application
     *
     * @return status of the version
     */
    public ZPermissionChecker.VersionStatus getStatus() {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            VersionStatus status;
            // -1 means no version has been stored yet, which marks the first run.
            int previousVersion = versionPrefs.getInt("saved_app_version", -1);
            int currentVersion = pi.versionCode;

            log("currentVersionCode: " + currentVersion);
            log("lastVersionCode: " + previousVersion);

            if (previousVersion == -1) {
                // we have never ran before version=-1 so this is a first launch
                status = VersionStatus.INITIAL_VERSION;
            } else if (previousVersion == currentVersion) {
                // we have ran before, but this is the same version
                status = VersionStatus.SAME_VERSION;
            } else {
                // we have ran before and the versions do not match, so this is an upgrade
                status = VersionStatus.NEW_VERSION;
            }

            // The version is saved after an initial or new version, so a second call in the same
            // run returns SAME_VERSION. For example, with 5 stored and 6 current, the first call
            // returns NEW_VERSION and stores 6, and the next call returns SAME_VERSION.
            if (currentVersion != previousVersion) {
                // store the new current version for comparison later
                versionPrefs.edit().putInt("saved_app_version", currentVersion).commit();
            }

            log("Returning: " + status);
            return status;
        } catch (PackageManager.NameNotFoundException e) {
            // If the app's own package cannot be found, this returns SAME_VERSION and nothing is
            // stored.
            return VersionStatus.SAME_VERSION;
        }

    }


    /**
     * Increments the stored application launch count.
     */
    public void incrementLaunchCount() {
        int num = getLaunchCount() + 1;
        // apply writes to disk in the background, but the in-memory value updates at once, so
        // getLaunchCount sees the new count immediately.
        versionPrefs.edit().putInt("app_launch_count", num).apply();

    }

    public void incrementPermissionRequestCount(String permission) {
        // request counts are stored per permission in a JSON object
        String json = context.getSharedPreferences("permission_log", Context.MODE_PRIVATE)
                .getString("permissions", "{}");
        int result = 0;

        try {
            JSONObject j = new JSONObject(json);

            if (j.has(permission)) {
                result = j.getInt(permission);
            }

            // The count is incremented and written back under the same key; for example
            // {"CAMERA":2} becomes {"CAMERA":3}. If parsing fails, nothing is written and 0 is
            // logged.
            j.put(permission, ++result);

            context.getSharedPreferences("permission_log", Context.MODE_PRIVATE)
                    .edit().putString("permissions", j.toString()).apply();

        } catch (JSONException e) {
            log("\tJSONException: " + e);
        }

        log("incrementPermissionRequestCount("+ permission + "): " + result);
    }


    /**
     * Is first run of app.
     *
     * @return Returns true if this is the first run of app, otherwise false.
     */
    public boolean isFirstLaunch() {
        VersionStatus status = getStatus();
        // Both a fresh install and an upgrade count as a first launch. Because getStatus stores
        // the version, this returns true only on the first call after each install or upgrade.
        return status == VersionStatus.INITIAL_VERSION || status == VersionStatus.NEW_VERSION;
    }

    /**
     * Returns <code>true</code> if the permission check should be ran.
     * @param permissionCheckRetryFrequency Frequency count for asking at subsequent launches if permissions
     *                                      are denied.
     * @return True if permissions should be checked. Otherwise, false.
     */
    public boolean needsCheck(int permissionCheckRetryFrequency) {
        // isFirstLaunch runs first and always updates the stored version; the denied check runs
        // only when it is false. A frequency of 0 or less re-checks on every launch that has a
        // denied permission. With a frequency of 3, launch count 9 re-checks and 10 does not.
        boolean needsCheck = (isFirstLaunch() ||
                (hasDeniedPermission() && (permissionCheckRetryFrequency <= 0 || isLaunchCountMultiple(permissionCheckRetryFrequency))));

        log("needsCheck() build=: " + needsCheck);
        return needsCheck;
    }

    public void setAlwaysShowJustification(boolean alwaysShowJustification) {
        this.alwaysShowJustification = alwaysShowJustification;
    }

    public void setRequiredPermissions(List<String> requiredPermissions) {
        // Appends to the existing list, so calling it again adds to the permissions already
        // present instead of replacing them.
        this.requiredPermissions.addAll(requiredPermissions);
    }
}
