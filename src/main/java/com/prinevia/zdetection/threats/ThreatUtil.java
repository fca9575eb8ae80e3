package com.prinevia.zdetection.threats;

import nl.qbusict.cupboard.QueryResultIterable;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.text.TextUtils;

import com.prinevia.zdetection.db.ThreatLogHelper;
import com.prinevia.zdetection.db.contentprovider.ZDetectionProvider;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.zcloud.ZipsZcloud;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;

/**
 * Static utilities for Threat data objects.
 *
 */
public class ThreatUtil {

    /**
     * Tag for logging.
     */
    private static final String TAG = "ThreatUtil";

    /**
     * Reads the apps threat URI, the same source used by getThreatsByPackage,
     * getUniqueThreatPackages, getUniqueThreatPaths and removePackageFromThreatLogs.
     */
    public static List<Threat> getAllMalwareThreats(){
        return cupboard().withContext(ZDetectionInternal.getAppContext())
                .query(ZDetectionProvider.getContentUriThreatsApps(ZDetectionInternal.getAppContext()),
                        Threat.class).list();
    }

    /**
     * Reads the general threats URI, which getLastThreat and getThreat also use, rather than the
     * apps-only one.
     */
    public static List<Threat> getAllThreats(){
        return cupboard().withContext(ZDetectionInternal.getAppContext())
                .query(ZDetectionProvider.getContentUriThreats(ZDetectionInternal.getAppContext()),
                        Threat.class).list();
    }


    /**
     * Gets all things from a cursor and converts them into threat objects. Uses Cupboard.
     * @param cursor Data cursor.
     * @return List of threats read from the cursor.
     */
    public static List<Threat> getAllThreats(Cursor cursor){
        return cupboard().withCursor(cursor).list(Threat.class);
    }

    /**
     * Returns the current threat referenced by the cursor. Uses Cupboard.
     * @param cursor Data cursor.
     * @return Threat object.
     */
    public static Threat getCurrentThreat(Cursor cursor){
        return cupboard().withCursor(cursor).get(Threat.class);
    }

    /**
     * Generates a map of packages and threats for the logged malware that is still installed or downloaded.
     * @return Map of package names to threats.
     */
    public static Map<String, Threat> getExistingMalwareFromLog(){

        // Keyed by package name, so each package appears at most once in the result.
        Map<String, Threat> malware = new HashMap<>();
        // Starting from one threat per package means a package with many log entries is checked
        // only once against the PackageManager.
        List<Threat> threats = getUniqueThreatPackages();

        for(Threat threat : threats){
            // A DOWNLOADED entry qualifies whenever its malware path is non-empty, because
            // isDownloadedMalware does not check the file on disk. An INSTALLED entry qualifies
            // only while the package is still known to the PackageManager.
            if(isInstalledMalware(threat) || isDownloadedMalware(threat)) {
                malware.put(threat.getPackageName(), threat);
            }
        }

        return malware;
    }

    /**
     * Returns the most recent threat recorded in the data log.
     * @param context Application Context.
     * @return Most recent Threat record in the local data store.
     */
    public static Threat getLastThreat(Context context){
        QueryResultIterable results = cupboard().withContext(context).query(ZDetectionProvider.getContentUriThreats(context),
                Threat.class).query();
        Threat threat = (Threat) results.get();
        results.close();
        return threat;
    }

    /**
     * Get most latest threat by package and malware path from the data store.
     * @param packageName Package name of malware.
     * @param malwarePath Path to the malware on the device.
     * @param malwareSource Source of the malware (INSTALLED or DOWNLOADED).
     * @return Null if not found, otherwise the last matching threat.
     */
    public static Threat getLatestThreatByPackage(String packageName, String malwarePath, String malwareSource){

        info("getLatestThreatByPackage(" + packageName + "," + malwareSource + ")");

        List<Threat> threats = cupboard().withContext(ZDetectionInternal.getAppContext())
                .query(ZDetectionProvider.getContentUriThreatsApps(ZDetectionInternal.getAppContext()),
                        Threat.class).list();

        Threat threat = null;

        if (threats != null) {

            info("\tFound: " + threats.size() + " malware events in log. ");

            // The attack time must be strictly greater to replace the current pick, so among
            // entries with equal times the first one in query order is kept.
            for (Threat t : threats) {

                String threatPackage = t.getPackageName().toLowerCase();
                String malwareType = t.getMalwareSource().toLowerCase();
                String threatPath = t.getMalwarePath().toLowerCase();
                // The package name, the path and the source are compared ignoring case, so
                // "INSTALLED" matches "installed".
                if(TextUtils.equals(threatPackage, packageName.toLowerCase())
                        && TextUtils.equals(threatPath, malwarePath.toLowerCase())
                        && TextUtils.equals(malwareType, malwareSource.toLowerCase())) {
                    if(threat == null || (t.getAttackTime() > threat.getAttackTime())) {
                        threat = t;
                    }
                }
            }
        }

        info("\tThreat=" + threat);

        // Null when the query returns nothing or no entry matches all three fields.
        return threat;
    }

    /**
     * Get a threat by its UUID.
     * @param context Application context.
     * @param uuid Threat UUID.
     * @return Instance of the threat.
     */
    public static Threat getThreat(Context context, String uuid){
        // Builds the threats URI with "uuid" and then the given value as two extra path segments,
        // for example ".../uuid/1234".
        return cupboard().withContext(context)
                .get(ZDetectionProvider.getContentUriThreats(context).buildUpon()
                        .appendPath("uuid")
                        .appendPath(uuid).build(), Threat.class);
    }

    /**
     * Returns the threat's malware path if it exists or attempts to discover it in the PackageManager, otherwise
     * returns the threat's package name.
     * @param context Application Context.
     * @param threat Threat instance
     * @return Path to APK.
     */
    public static String getThreatPath(Context context, Threat threat){
        // A null threat yields "". A threat with an empty package name is returned as is, before
        // its malware path is read.
        String result = threat != null ? threat.getPackageName() : "";

        if(TextUtils.isEmpty(result)){
            return result;
        }

        info("getThreatPath(" + result + ")");

        // Lookup order: the recorded malware file if it exists, then the installed APK's
        // publicSourceDir, then the package name itself.
        File tFile = new File(threat.getMalwarePath());

        if(tFile.exists()){
            result = tFile.getPath();
            info("\tMalware Path exists: " + threat.getMalwarePath());
        } else {
            try {
                ApplicationInfo ai = context.getPackageManager().getApplicationInfo(threat.getPackageName(), 0);
                info("\tPackage Manager public directory: " + ai.publicSourceDir);
                result = new File(ai.publicSourceDir).getPath();
            } catch (PackageManager.NameNotFoundException e) {
                // The result stays as the package name here, so callers can get a package name
                // instead of a path.
                info("\tPackage Not Found: " + threat.getPackageName() + " is not installed.");
            }
        }

        return result;
    }

    /**
     * Retrieve threats by package name.
     *
     * @param packageName Package name.
     * @return List of the threats or empty list.
     */
    public static List<Threat> getThreatsByPackage(String packageName) {

        List<Threat> threats = new ArrayList<>();
        List<Threat> allThreats = cupboard().withContext(ZDetectionInternal.getAppContext())
                .query(ZDetectionProvider.getContentUriThreatsApps(ZDetectionInternal.getAppContext()),
                        Threat.class).list();

        for(Threat t : allThreats){
            // Matching ignores case, so asking for "com.Example" also returns entries stored as
            // "com.example".
            if(TextUtils.equals(t.getPackageName().toLowerCase(), packageName.toLowerCase())){
                threats.add(t);
            }
        }

        // Always a new list, which is empty when nothing matches.
        return threats;
    }

    /**
     * Keeps the first threat seen for each package name in query order. The returned order follows
     * the HashMap and is not the query order.
     */
    public static List<Threat> getUniqueThreatPackages(){

        Map<String, Threat> map = new HashMap<>();
        List<Threat> threats = cupboard().withContext(ZDetectionInternal.getAppContext())
                .query(ZDetectionProvider.getContentUriThreatsApps(ZDetectionInternal.getAppContext()),
                        Threat.class).list();

        for(Threat threat : threats) {
            if (map.get(threat.getPackageName()) == null) {
                map.put(threat.getPackageName(), threat);
            }
        }

        return new ArrayList<>(map.values());
    }

    /**
     * Keyed by malware path. The first threat seen for a path wins, so later entries for the same
     * path are dropped.
     */
    public static Map<String, Threat> getUniqueThreatPaths(){

        Map<String, Threat> map = new HashMap<>();
        List<Threat> threats = cupboard().withContext(ZDetectionInternal.getAppContext())
                .query(ZDetectionProvider.getContentUriThreatsApps(ZDetectionInternal.getAppContext()),
                        Threat.class).list();

        for(Threat threat : threats) {
            if (map.get(threat.getMalwarePath()) == null) {
                map.put(threat.getMalwarePath(), threat);
            }
        }

        return map;
    }

    private static void info(String line, Object... items){
        ZLog.i(TAG + ": " + line, items);
    }

    /**
     * Checks to see if a threat definition is for downloaded malware.
     * @param threat Threat definition.
     * @return True if the definition is for downloaded malware.
     */
    public static boolean isDownloadedMalware(Threat threat){
        // The source is compared in upper case, so any casing of "downloaded" counts.
        return threat != null
                && !TextUtils.isEmpty(threat.getMalwarePath())
                && TextUtils.equals(threat.getMalwareSource().toUpperCase(), "DOWNLOADED");
    }

    /**
     * Checks whether or not a threat definition is for installed malware.
     * @param threat Threat definition.
     * @return True if the definition is for installed malware.
     */
    public static boolean isInstalledMalware(Threat threat){
        // Stays false when the source is not INSTALLED, when the package name is empty, or when
        // the PackageManager does not know the package.
        boolean result = false;

        if (threat != null
                && TextUtils.equals(threat.getMalwareSource().toUpperCase(), "INSTALLED")
                && !TextUtils.isEmpty(threat.getPackageName())){
            try {
                result = ZDetectionInternal.getAppContext().getPackageManager()
                        .getApplicationInfo(threat.getPackageName(), 0) != null;
            } catch (PackageManager.NameNotFoundException e) {
                // package is not installed
            }
        }
        return result;
    }

    /**
     * Notify that the threat has been mitigated.
     * @param threat Threat instance triggering the notification.
     */
    public static void malwareThreatMitigated(Threat threat){
        // The threat must be non-null, because its package name is read directly.
        malwareThreatMitigated(threat.getPackageName());
    }

    /**
     * Notify that the threat is mitigated.
     * @param packageName Package identifier for the threat.
     */
    public static void malwareThreatMitigated(String packageName){
        info("malwareThreatMitigated() package=" + packageName);

        // NOT_MALICIOUS is the reason that sets this apart from malwareThreatRemoved, which sends
        // the same event name with reason REMOVED.
        ZipsZcloud.zEventMaliciousAppMitigated maliciousAppMitigated =
                ZipsZcloud.zEventMaliciousAppMitigated.newBuilder()
                        .setPackageName(packageName)
                        .setMitigationReason(ZipsZcloud.zEventMaliciousAppMitigated.MitigationReason.NOT_MALICIOUS)
                        .build();

        ZipsZcloud.zIPSEvent zipsEvent = ZipsZcloud.zIPSEvent.newBuilder()
                .setMaliciousAppMitigated(maliciousAppMitigated)
                .build();

        Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_MALICIOUS_APP_MITIGATED, zipsEvent);
    }

    public static void malwareThreatRemoved(String packageName){
        info("malwareThreatRemoved() package=" + packageName);

        // Same event as malwareThreatMitigated. Only the REMOVED reason differs.
        ZipsZcloud.zEventMaliciousAppMitigated maliciousAppMitigated =
                ZipsZcloud.zEventMaliciousAppMitigated.newBuilder()
                        .setPackageName(packageName)
                        .setMitigationReason(ZipsZcloud.zEventMaliciousAppMitigated.MitigationReason.REMOVED)
                        .build();

        ZipsZcloud.zIPSEvent zipsEvent = ZipsZcloud.zIPSEvent.newBuilder()
                .setMaliciousAppMitigated(maliciousAppMitigated)
                .build();

        Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_MALICIOUS_APP_MITIGATED, zipsEvent);
    }

    public static void printThreat(Threat threat){
        if(threat != null) {
            info("  * ================================================");
            info("  * Name:\t\t" + threat.getMalwareName());
            info("  * Package:\t\t" + threat.getPackageName());
            info("  * Malware Path:\t" + threat.getMalwarePath());
            info("  * File Path:\t" + threat.getFilePath());
            info("  * Source:\t\t" + threat.getMalwareSource());
            info("  * Locally Detected:\t" + threat.getDetectedLocally());
            info("  * Attack Time:\t" + ZipsStatistics.formatDate(ZDetectionInternal.getAppContext(), threat.getAttackTime()));
        }
    }

    public static void printThreatsInstalled(){
        printThreatsInstalled(getExistingMalwareFromLog());
    }

    public static void printThreatsInstalled(Map<String, Threat> threats){

        info("  ***************************************************");
        info("  * printThreatsInstalled()");

        int installed = 0;
        // Only non-null values are printed and counted, so the total can be lower than the map
        // size.
        for(String key : threats.keySet()){
            Threat t = threats.get(key);
            if(t != null){
                printThreat(t);
                installed++;
            }
        }

        info("  * Threats installed:\t" + installed);
        info("  ***************************************************");
    }

    public static void printThreatsPackages(){
        printThreatsPackages(getUniqueThreatPackages());
    }

    public static void printThreatsPackages(List<Threat> threats){

        info("  ***************************************************");
        info("  * printThreatsPackages()");

        info("  * Malware Packages in log:\t" + threats.size());

        for(Threat tp : threats){
            printThreat(tp);
        }
        info("  ***************************************************");
    }

    public static void removePackageFromThreatLogs(Context context, String malwarePath){

        info("removePackageFromThreatLogs: " + malwarePath);

        ThreatLogHelper dbHelper = new ThreatLogHelper(context);
        boolean refreshNeeded = false;
        // Paths are matched as getThreatPath resolves them, so an entry matches through its
        // existing file, its installed APK directory, or its bare package name.
        for(Threat t : getAllMalwareThreats()){
            if(TextUtils.equals(getThreatPath(context, t), malwarePath)){
                info("\tRemoving Threat from LOG: " + t.getPackageName());
                cupboard().withDatabase(dbHelper.getWritableDatabase()).delete(t);
                refreshNeeded = true;
            }
        }

        // Observers are notified once, after every matching row has been deleted, and only when at
        // least one row was removed.
        if(refreshNeeded){
            info("\tNotifying ContentProvider of change.");
            context.getContentResolver().notifyChange(ZDetectionProvider.getContentUriThreatsApps(context), null);
        }

        try {
            dbHelper.close();
        } catch(Exception ex){
            info("Exception closing DB: " + ex);
        }
    }

    public static void removeThreatLogs(Context context, Threat threat){
        // A null threat does nothing. Otherwise observers are notified even if no row was actually
        // deleted.
        if(threat != null){

            info("removeThreatLogs: " + threat.getHumanThreatName());

            ThreatLogHelper dbHelper = new ThreatLogHelper(context);
            cupboard().withDatabase(dbHelper.getWritableDatabase()).delete(threat);
            context.getContentResolver().notifyChange(ZDetectionProvider.getContentUriThreatsApps(context), null);

            try {
                dbHelper.close();
            } catch(Exception ex){
                info("Exception closing DB: " + ex);
            }
        }
    }
}
