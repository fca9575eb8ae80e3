package com.prinevia.zips;

import com.prinevia.zdetection.SafetyChecks;
import com.prinevia.zdetection.utils.ZLog;

/**
 * Entry points for detection and scanning. Every native method here resolves from libzcloud, which
 * Zcloud loads.
 */
public class Zips {
    

    // Loads libzcloud when this class is first used
    static {
        // Triggers Zcloud's static initialiser, so libzcloud is loaded before any native method of
        // this class is called.
        Zcloud.no_op_load();
    }

    public static native int isRootedOrJailbroken();
    public static native void setEntitlements( String entList );
    public static native int isDetectionRunning();

    public static native void startDetection() ;
    public static native void stopDetection();
    public static native void checkDeviceIntegrity();
    public static native void zantiScanStarted();

    public static native void zantiScanStopped();


    /**
     * Returns a privacy score for an APK.
     * @param path Path to the APK file
     */
    public static native int getPrivacyScoreApk(String path);

    public static native int isFileOnBlacklist(String file);
    public static native int isFileOnWhitelist(String file);

    public static native byte[] scanApk(String apk);



    public static native long getDeviceCounter(int counter_id);

    public static native long getAppsCounter(int counter_id);


    public static native long getNetworkCounter(int counter_id);


    /**
     * validateProcess: check whether a process is considered safe
     * @param process process name
     * @return 1 if the process is considered safe, otherwise return 0
     */
    public static int validateProcess(String process) {
        // The boolean is mapped to 1 or 0 because this method returns an int; validateUser does
        // the same.
        boolean processStatus = SafetyChecks.ThreatLogCleaner.isSafeProcess(process);
        ZLog.i("validatingProcess", "process", process, "isSafe", processStatus);
        return processStatus ? 1 : 0;
    }

    /**
     * validateUser: check whether a user is considered safe
     * @param uid user id
     * @return 1 if the user is considered safe, otherwise return 0
     */
    public static int validateUser(int uid) {
        boolean userStatus = SafetyChecks.ThreatLogCleaner.isSafeUser(uid);
        ZLog.i("validatingUser", "uid", uid, "isSafe", userStatus);
        return userStatus ? 1 : 0;
    }

    public static native String[] runQuickScan(String[] files_to_verify, String[] file_names);

}
