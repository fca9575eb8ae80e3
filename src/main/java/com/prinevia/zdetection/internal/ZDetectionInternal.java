/*
 * Static entry point for an Android threat-detection library. It keeps threat filters, state
 * callbacks, the active configuration and a started flag in static fields, most of them guarded by
 * one lock. Most public calls run init first, which sets up licensing, copies bundled database
 * assets into app storage, starts ZcloudRunnerService and checks the current Wi-Fi network, once
 * until stopAllDetection clears the started flag. Login and other cloud actions are queued on that
 * service through ServiceHelper. Malware scans are PackageScanner sessions whose engines and
 * targets depend on scan type and stored statistics; threats reach callers through notifyNewThreat
 * and per-callback filters.
 */
package com.prinevia.zdetection.internal;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import com.prinevia.config.ConfigController;
import com.prinevia.config.Version;
import com.prinevia.zdetection.SupportedFeatures;
import com.prinevia.zdetection.TRMHelper;
import com.prinevia.zdetection.ZcloudInfoFetcher;
import com.prinevia.zdetection.api.v1.DetectionState;
import com.prinevia.zdetection.api.v1.DetectionStateCallback;
import com.prinevia.zdetection.api.v1.Threat;
import com.prinevia.zdetection.api.v1.ThreatCallback;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.enums.ScanType;
import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;
import com.prinevia.zdetection.api.v1.enums.ZCloudState;
import com.prinevia.zdetection.api.v1.enums.ZEngineState;
import com.prinevia.zdetection.api.v1.enums.ZErrorState;
import com.prinevia.zdetection.api.v1.malware.MaliciousAppInfo;
import com.prinevia.zdetection.api.v1.malware.MalwareScanCallback;
import com.prinevia.zdetection.api.v1.malware.MalwareScanController;
import com.prinevia.zdetection.internal.internalevent.EventHelper;
import com.prinevia.zdetection.internal.internalevent.vulnerabilities.VulnerabilityChecker;
import com.prinevia.zdetection.scanner.PackageScanner;
import com.prinevia.zdetection.scanner.PackageScanner.PackageScanSession;
import com.prinevia.zdetection.scanner.PackageScanner.ScanTarget;
import com.prinevia.zdetection.service.ServiceHelper;
import com.prinevia.zdetection.service.ZcloudRunnable;
import com.prinevia.zdetection.service.ZcloudRunnerService;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zdetection.utils.ConfigStore;
import com.prinevia.zdetection.utils.MalwareFileUtils;
import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zdetection.vulntests.network.WifiNetworkChecker;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.Zips;

import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds only static members; state lives for the life of the process, and stopAllDetection resets
 * just the started flag, not the registered callbacks or configuration.
 */
public class ZDetectionInternal {

    /**
     * Listeners for cloud and engine state changes; duplicates are allowed because add does not
     * check membership.
     */
    private static final List<DetectionStateCallback> stateCallbacks = new ArrayList<>();
    /**
     * Monitor for the registration lists, configuration, appContext and the started flag; the
     * notify methods hold it while running callbacks.
     */
    private static final Object lock = new Object();
    /**
     * One entry per registered threat callback, or one per type for type-only registrations,
     * checked in order by notifyNewThreat.
     */
    private static final List<ThreatFilter> threatFilters = new ArrayList<>();
    /**
     * Starts as the default; setupDetectionConfiguration replaces it only while it is still
     * exactly DefaultDetectionConfiguration, so the first non-null custom configuration stays for
     * the process.
     */
    private static DetectionConfiguration configuration = new DefaultDetectionConfiguration();
    private static Context appContext;
    /**
     * Set at the end of init and cleared by stopAllDetection; while true, init only applies the
     * configuration and returns.
     */
    private static boolean detectionStarted;
    /**
     * Last state passed to updateDetectionState; starts as not running, not detecting, with no
     * error.
     */
    private static DetectionState detectionState = new DetectionState(ZCloudState.NOT_RUNNING, ZEngineState.NOT_DETECTING, ZErrorState.NO_ERROR);
    private static String trackingId1;
    private static String trackingId2;

    /**
     * This object maintains handles to asynchronous scan task
     * It can be used to get information about async scan and
     * to stop scan.
     */
    private static MalwareScanController asyncScan = null;

    /**
     * <p>Registers a callback that listens to all types of threats, regardless of its severity.</p>
     *
     * @param callback
     */
    public static void startDetectionWithGlobalCallback(Context context, ThreatCallback callback) {
        // init runs inside the same lock; both take the same monitor, and Java monitors are
        // reentrant, so the nested synchronized block in init does not block.
        synchronized (lock) {
            init(context);

            // Registration checks identity only against the callback, not the filter. A callback
            // already registered under any filter keeps its first filter, and later calls with
            // another severity are ignored; only type filters add up, one per type.
            if (!isCallbackRegistered(callback)) {
                // A null callback makes the ThreatFilter constructor throw after init has already
                // run.
                threatFilters.add(new ThreatFilter(callback));
            }
        }
    }

    /**
     * Registers a callback that listens to all threats at or above the given severity.
     *
     * @param severity
     * @param callback
     */
    public static void startDetection(Context context, ThreatSeverity severity, ThreatCallback callback) {
        synchronized (lock) {
            init(context);

            if (!isCallbackRegistered(callback)) {
                // A filter with a severity and no type passes every threat at or above that
                // severity, whatever its type.
                threatFilters.add(ThreatFilter.forSeverity(callback, severity));
            }
        }
    }

    /**
     * Registers a callback that only listens for the specific event type.
     *
     * @param type
     * @param callback
     */
    public static void startDetection(Context context, ThreatType type, ThreatCallback callback) {
        synchronized (lock) {
            init(context);

            // The type check also treats a callback's global or severity filter (both have a null
            // type) as already covering this type, so no type filter is added beside it.
            if (!isCallbackRegistered(callback, type)) {
                threatFilters.add(ThreatFilter.forType(callback, type));
            }
        }
    }

    /**
     * Stop Detection
     *
     * @param callback callback to eliminate
     */
    public static void stopDetection(ThreatCallback callback) {
        synchronized (lock) {
            // An explicit iterator is used because removing during a for-each loop over an
            // ArrayList throws ConcurrentModificationException.
            Iterator<ThreatFilter> itr = threatFilters.iterator();
            while (itr.hasNext()) {
                // Every filter holding an equal callback is removed; a callback holds one filter,
                // or one per type. A null callback throws here.
                if (callback.equals(itr.next().callback)) {
                    itr.remove();
                }
            }
        }
    }

    /**
     * Checks to see if the callback is already registered. Callers should use this method to avoid
     * registering the same callback twice.
     */
    private static boolean isCallbackRegistered(ThreatCallback callback) {
        // Matches by reference, while stopDetection matches by equals, so two equal but distinct
        // callback objects can both register.
        for (ThreatFilter threatFilter : threatFilters) {
            if (threatFilter.callback == callback) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the callback already holds a filter for this type, or a filter with no type.
     */
    private static boolean isCallbackRegistered(ThreatCallback callback, ThreatType type) {
        for (ThreatFilter threatFilter : threatFilters) {
            if (threatFilter.callback == callback && (threatFilter.type == type || threatFilter.type == null)) {
                return true;
            }
        }
        return false;
    }

    /**
     * <p> Sets the Detection Configuration for the current session </p>
     * <p>If no configuration is set, library will use the {@link DefaultDetectionConfiguration}</p>
     * <p>A configuration only replaces the default one.</p>
     */

    public static void setConfiguration(DetectionConfiguration config) {
        // Goes through the same replace-only-the-default rule, so a second custom configuration
        // passed here is logged and ignored.
        setupDetectionConfiguration(config);
    }

    /**
     * <p> Returns the DetectionConfiguration set for current session </p>
     */
    public static DetectionConfiguration getConfiguration() {
        synchronized (lock) {
            return configuration;
        }
    }

    /**
     * <p> Returns DefaultDetectionConfiguration object </p>
     */
    public static DetectionConfiguration getDefaultConfiguration() {
        // Returns the live field when it is still the default; otherwise it builds a fresh default
        // without changing the active configuration.
        return (configuration instanceof DefaultDetectionConfiguration ? configuration : new DefaultDetectionConfiguration());
    }


    /**
     * <p>Initializes the detection services.</p>
     */
    public static void init(Context context) {
        // Passing the current configuration back makes the setup step a no-op: it either assigns
        // the same object or keeps a custom one.
        init(context, configuration);
    }

    public static void init(Context context, DetectionConfiguration config) {
        synchronized (lock) {
            // Applied before the started check, so a configuration can still replace the default
            // after detection is running.
            setupDetectionConfiguration(config);
            if (detectionStarted) {
                return;
            }

            log("init()");
            log("\tStarting ZcloudRunnerService.");
            // Licensing is set up before anything else, so Zips has entitlements before the
            // service starts.
            setupEntitlement(context);

            appContext = context;

            // Event reporting starts only when a gallery id has already been set on
            // ConfigController.
            if (ConfigController.galleryId != null) {
                EventHelper.init(appContext, ConfigController.galleryId);
            }

            // Assets are copied before the service starts, so the database files exist in app
            // storage when it is launched.
            extractAllAssets(context);

            // From Android O on, a service that must run in the foreground has to be started with
            // startForegroundService; every other case uses a plain startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && configuration.shouldRunForeground(appContext)) {
                appContext.startForegroundService(new Intent(appContext, ZcloudRunnerService.class));
            } else {
                appContext.startService(new Intent(context, ZcloudRunnerService.class));
            }

            ZipsStatistics.logEvent("ZDetection initialized");

            try {
                // Records 0 when no async scan handle exists and the current time otherwise, so
                // the stored scan start reflects whether a scan is in progress.
                long scanStart = (asyncScan == null ? 0L : System.currentTimeMillis());
                ZipsStatistics.setStat("STAT_MALWARE_START", scanStart);

                WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // Both getConnectionInfo and getDhcpInfo can fail or return nothing when Wi-Fi is
                // off; the catch below keeps that from stopping init.
                WifiNetworkChecker.checkNetwork(context, wm.getConnectionInfo().getBSSID(), wm.getConnectionInfo().getSSID(),
                        ZcloudInfoFetcher.intToIp(wm.getDhcpInfo().gateway),
                        ZcloudInfoFetcher.intToIp(wm.getDhcpInfo().dns1),
                        ZcloudInfoFetcher.intToIp(wm.getDhcpInfo().dns2));
            } catch (Exception ex) {
                // A failed network check is only logged; init still completes and sets the started
                // flag.
                log(" \tException: " + ex);
                ZLog.infoException("Error setting up wifi on initial start - wifi may be disabled", ex);
            }

            detectionStarted = true;
        }
    }

    /**
     * Applies entitlements in two cases: a license is set and has parsed entitlements, or no
     * license is set but a saved key can be read. Otherwise Zips is left without entitlements and
     * init continues.
     */
    private static void setupEntitlement(Context context){
        if(ConfigController.hasLicense()){
            if(ConfigController.entitlements == null){
                // ignore the invalid licensing key
                return;
            }
        }else{
            log("setupEntitlement: haven't set license yet. try saved license.");
            if(!ConfigController.readSavedLicenseKey(context)){
                return;
            }

            log("setupEntitlement: using saved license.");
        }
        Zips.setEntitlements(ConfigController.entitlements);
    }

    /**
     * A null config is ignored. Otherwise the config is taken only if the current one is exactly
     * DefaultDetectionConfiguration; a subclass of the default counts as custom and is never
     * replaced.
     */
    private static void setupDetectionConfiguration(DetectionConfiguration config) {
        log("setupDetectionConfiguration() ");
        if (config == null) {
            log("\tPassed in a null reference. Ignoring.");
        } else if (configuration.getClass() == DefaultDetectionConfiguration.class) {
            // default config - allow replacing
            log("\tPrevious configuration was Default.");
            configuration = config;
        }

    }

    /**
     * Copies named assets from the zdetection asset folder into the app's private files directory,
     * then seeds download-date statistics for newly copied database files. Any exception ends the
     * loop, so the remaining files are skipped.
     */
    private static void extractAssets(Context context, List<String> files) {
        try {
            // The local path is set before the empty check, so Zcloud points at the files
            // directory even when no assets are bundled.
            Zcloud.setLocalPath(context.getFilesDir().getAbsolutePath());
            if (files == null || files.size() == 0) {
                log("extractAssets(): There are no assets included in the library.");
                return;
            }

            for (String file : files) {
                log("\tFile: " + file);
                if (TextUtils.isEmpty(file)) {
                    continue;
                }

                boolean doExtract = false;
                boolean extractedFile = false;
                File f = context.getFileStreamPath(file);
                // Files that already exist are left alone unless their name ends with zdb.bin and
                // the bundled copy has a newer timestamp; files that are missing are always
                // copied.
                if (f.exists()) {
                    if (file.endsWith("zdb.bin")) {
                        if (shouldExtractZdb(context, file)) {
                            log("Zdb asset should be copied");
                            doExtract = true;
                        } else {
                            log("Not copying zdb asset - File exists and is newer: " + file);
                        }
                    }
                } else {
                    doExtract = true;
                }

                if (doExtract) {
                    extractedFile = extractFile(context, file);
                }

                log("\textractedFile: File=" + file);
                log("\textractedFile: extracted=" + extractedFile);

                if (extractedFile) {
                    if (file.endsWith("zdb.bin")) {
                        // Download dates are seeded only when no date is stored yet (0), so a real
                        // download date recorded later is never overwritten by a re-extraction.
                        if (ZipsStatistics.getLStat("STAT_ZBLB_DOWNLOAD_DATE") == 0L) {
                            log("\tDefaulting ZBLB DB download date to now.");
                            ZipsStatistics.setStat("STAT_ZBLB_DOWNLOAD_COUNT", 0L);
                            ZipsStatistics.setStat("STAT_ZBLB_DOWNLOAD_DATE", System.currentTimeMillis());
                        }
                    }

                    // .zee9 files are split by name: one containing cogito seeds the Cogito date,
                    // any other seeds the Z9 date.
                    if (file.endsWith(".zee9")) {
                        if (file.contains("cogito")) {
                            if (ZipsStatistics.getLStat("STAT_COGITO_DOWNLOAD_DATE") == 0L) {
                                log("\tDefaulting Cogito DB download date to now.");
                                ZipsStatistics.setStat("STAT_COGITO_DOWNLOAD_DATE", System.currentTimeMillis());
                            }
                        } else {
                            if (ZipsStatistics.getLStat("STAT_Z9_DOWNLOAD_DATE") == 0L) {
                                log("\tDefaulting Z9 DB download date to now.");
                                ZipsStatistics.setStat("STAT_Z9_DOWNLOAD_DATE", System.currentTimeMillis());
                            }
                        }

                    }
                } else {
                    log("\tFile was not extracted: " + file);
                }
            }
        } catch (Exception e) {
            log(e.toString());
            ZLog.errorException("Error extracting assets", e);
        }
    }

    /**
     * Decides whether the bundled zdb.bin should overwrite the local copy by comparing a timestamp
     * field stored at the same offset in both files.
     */
    private static boolean shouldExtractZdb(Context context, String file) {
        final File f = context.getFileStreamPath(file);
        if (f.exists()) {
            DataInputStream diAsset = null;
            DataInputStream diLocal = null;
            try {
                diAsset = new DataInputStream(context.getAssets().open("zdetection/" + file));
                diLocal = new DataInputStream(context.openFileInput(file));

                // skip the 3-byte header of both files
                diAsset.readUnsignedByte();
                diAsset.readUnsignedByte();
                diAsset.readUnsignedByte();

                // Both streams must stay at the same offset; the reads are paired so the timestamp
                // fields line up.
                diLocal.readUnsignedByte();
                diLocal.readUnsignedByte();
                diLocal.readUnsignedByte();

                // This 4-byte field is read and discarded in both files, leaving each stream at
                // the timestamp.
                diAsset.readInt();
                diLocal.readInt();

                byte[] buf = new byte[4];
                diAsset.readFully(buf);
                // The timestamp is little-endian, unlike readInt, which always reads big-endian,
                // so it is decoded through a ByteBuffer with an explicit order.
                int assetTimestamp = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN).getInt();

                buf = new byte[4];
                diLocal.readFully(buf);
                int localTimestamp = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN).getInt();

                log("zdb old timestamp : " + localTimestamp);
                log("zdb new timestamp : " + assetTimestamp);

                // Equal timestamps keep the local file; for example, local 500 and asset 500
                // returns false, while local 499 and asset 500 returns true.
                if (localTimestamp >= assetTimestamp) {
                    log("zdb old timestamp is newer, do not extract");
                    return false;
                } else {
                    log("zdb new timestamp is newer, do extract");
                    return true;
                }
            } catch (Exception ex) {
                // Any read failure, such as a local file shorter than the header, forces a fresh
                // copy instead of keeping a file that cannot be parsed.
                ex.printStackTrace();
                log("zdb error parsing, do extract");
                return true;
            } finally {
                // Each stream is closed in its own try, so a failure closing the first still lets
                // the second close.
                try {
                    if (diAsset != null) {
                        diAsset.close();
                    }
                } catch (Throwable t) { // NOPMD
                }

                try {
                    if (diLocal != null) {
                        diLocal.close();
                    }
                } catch (Throwable t) { // NOPMD
                }
            }
        } else {
            log("zdb no existing zdb.bin, do extract");
            return true;
        }
    }

    /**
     * Streams the asset in 4096-byte chunks into a private file with the same name, replacing any
     * existing file. Returns true after the copy loop finishes; on any exception it deletes the
     * partial file and returns false.
     */
    private static boolean extractFile(Context context, String file) {
        log("extractFile(): " + file);
        final int BUF_LEN = 4096;
        final byte[] buf = new byte[BUF_LEN];

        File f = context.getFileStreamPath(file);

        InputStream is = null;
        OutputStream os = null;
        try {
            log("Extracting file: " + file + " to" + f.getAbsolutePath());
            is = context.getAssets().open("zdetection/" + file);
            // MODE_PRIVATE truncates an existing file, so an older zdb.bin is fully replaced
            // rather than appended to.
            os = context.openFileOutput(file, Context.MODE_PRIVATE);

            int nRead = 0;
            // read returns -1 at end of stream, which ends the loop.
            while (0 < (nRead = is.read(buf))) {
                os.write(buf, 0, nRead);
            }

            // Close failures in the finally block are swallowed, so a copy whose stream fails to
            // close is still reported as extracted.
            return true;
        } catch (Exception e) {
            log("\tException: " + e);
            f.delete();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Throwable t) { // NOPMD
            }
            try {
                if (os != null) {
                    os.close();
                }
            } catch (Throwable t) { // NOPMD
            }
        }

        return false;
    }

    /**
     * Extracts every entry listed in the zdetection asset folder; if listing fails, the exception
     * is logged and no asset is copied.
     */
    private static void extractAllAssets(Context context) {
        log("extractAllAsessets()");

        try {
            extractAssets(context, Arrays.asList(context.getAssets().list("zdetection")));
        } catch (Exception e) {
            log("\tException: " + e);
        }
    }

    private static void log(String msg) {
        ZLog.i("ZDetectionInternal: " + msg);
    }

    /**
     * Sets the context only once and without the lock; later calls, and calls after init, keep the
     * first value.
     */
    public static void setAppContext(Context context) {
        if (appContext == null) {
            appContext = context;
        }
    }

    public static Context getAppContext() {
        synchronized (lock) {
            return appContext;
        }
    }

    /**
     * With initialUpdate, the callback is invoked at once, under the lock, with the current state
     * as both old and new state.
     */
    public static void addDetectionStateCallback(DetectionStateCallback callback, boolean initialUpdate) {
        synchronized (lock) {
            log("addDetectionStateCallback(" + callback + ")");
            stateCallbacks.add(callback);
            if (initialUpdate) {
                callback.onStateChanged(detectionState, detectionState);
            }
        }
    }

    public static void removeDetectionStateCallback(DetectionStateCallback callback) {
        synchronized (lock) {
            stateCallbacks.remove(callback);
        }
    }

    /**
     * The state is stored before any callback runs, so getDetectionState already returns the new
     * state inside the callbacks.
     */
    public static void updateDetectionState(DetectionState oldState, DetectionState newState) {
        log("updateDetectionState(): old=" + oldState + " new=" + newState);
        synchronized (lock) {
            detectionState = newState;
            // The live list is iterated here, unlike notifyNewThreat, which iterates a copy of its
            // filter list.
            for (DetectionStateCallback cb : stateCallbacks) {
                log("\tNotifying: " + cb);
                cb.onStateChanged(oldState, newState);
            }
        }
    }

    /**
     * Read without the lock; the value may come from before a concurrent update.
     */
    public static DetectionState getDetectionState() {
        return detectionState;
    }

    /**
     * <p>Checks to see if the app has been blacklisted or not.</p>
     *
     * @param apkPath
     */
    public static boolean isAppBlackListed(String apkPath) {
        // Initialises with the stored context, so at least one earlier call must have set
        // appContext.
        init(appContext);
        // The native check reports a match as 1, so any other value is treated as not listed.
        return Zips.isFileOnBlacklist(apkPath) == 1;
    }

    /**
     * <p>Checks to see if the app has been whitelisted or not.</p>
     *
     * @param apkPath
     */
    public static boolean isAppWhiteListed(String apkPath) {
        init(appContext);
        return Zips.isFileOnWhitelist(apkPath) == 1;
    }

    /**
     * The vulnerability check runs only when an app context exists and a TRM download date has
     * been recorded (greater than 0).
     */
    public static void applicationMovedToForeground() {
        if (appContext != null) {
            long trmDownloadDate = ZipsStatistics.getLStat("STAT_TRM_DOWNLOAD_DATE");
            if (trmDownloadDate > 0L) {
                VulnerabilityChecker.check(appContext);
            }
        }
    }

    public static boolean hasZDetectionStarted() {
        return detectionStarted;
    }

    public static void setForeground(final Context context, final boolean foreground) {
        init(context);
        // The runnable executes when the service is bound, so the change is applied asynchronously
        // after this method returns.
        ServiceHelper.runOnZcloudService(context, new ZcloudRunnable() {
            @Override
            public void runOnBind(ZcloudRunnerService service) {
                service.queueSetForeground(foreground);
            }
        });
    }

    public static boolean isLoggedIn() {
        // True only when the last reported cloud state is RUNNING; a null state or null cloud
        // state counts as logged out.
        return (detectionState != null && detectionState.cloudState != null && detectionState.cloudState == ZCloudState.RUNNING);
    }

    public static void cancelLoginAttempt(Context context) {
        init(context);

        ServiceHelper.runOnZcloudService(context, new ZcloudRunnable() {
            @Override
            public void runOnBind(ZcloudRunnerService service) {
                service.cancelLoginAttempt();
            }
        });

    }

    /**
     * Stores an empty token rather than removing the key; hasAuthToken treats empty and missing
     * the same, so it returns false afterwards.
     */
    public static void clearAuthToken(Context context) {
        log("clearAuthToken()");
        init(context);
        final SharedPreferences sp = context.getSharedPreferences("zcloud", Context.MODE_PRIVATE);
        // commit writes synchronously, so the cleared token is on disk before the login date is
        // reset.
        sp.edit().putString("AUTH_TOKEN", "").commit();
        ZipsStatistics.setStat("STAT_LOGIN_DATE", 0L);
    }

    public static boolean hasAuthToken(Context context) {
        log("hasAuthToken()");
        final SharedPreferences sp = context.getSharedPreferences("zcloud", Context.MODE_PRIVATE);
        final String authToken = sp.getString("AUTH_TOKEN", null);
        // An empty or absent AUTH_TOKEN both give false.
        return !TextUtils.isEmpty(authToken);
    }

    /**
     * <p>Queues the automatic login path.</p>
     */
    public static void queueAutoLoginPath(Context context) {
        init(context);

        ServiceHelper.runOnZcloudService(context, new ZcloudRunnable() {
            @Override
            public void runOnBind(ZcloudRunnerService service) {
                service.queueNormalLoginPath();
            }
        });

    }

    /**
     * <p>User login with email and password. Callers will receive detection events for this user.</p>
     *
     * @param email
     * @param password
     * @param mobileNumber
     */
    public static void login(Context context, final String email, final String password, final String mobileNumber) {
        init(context);

        ServiceHelper.runOnZcloudService(context, new ZcloudRunnable() {
            @Override
            public void runOnBind(ZcloudRunnerService service) {
                // The three-argument overload below forwards an empty mobile number through this
                // same queued call.
                service.queueManualLoginPath(email, password, mobileNumber);
            }
        });

    }

    /**
     * <p>User login with email and password. Callers will receive detection events for this user.</p>
     *
     * @param email
     * @param password
     */
    public static void login(Context context, final String email, final String password) {
        init(context);

        ServiceHelper.runOnZcloudService(context, new ZcloudRunnable() {
            @Override
            public void runOnBind(ZcloudRunnerService service) {
                service.queueManualLoginPath(email, password, "");
            }
        });

    }

    public static void loginWithActivationToken(Context context, final String email, final String token) {
        init(context);

        ServiceHelper.runOnZcloudService(context, new ZcloudRunnable() {
            @Override
            public void runOnBind(ZcloudRunnerService service) {
                // Uses the same bind-then-queue pattern as the login methods; the activation token
                // is handed to the service unchanged.
                service.queueActivationToken(email, token);
            }
        });
    }


    /**
     * <p>Queues the Good login path.</p>
     *
     * @param email
     */
    public static void loginForGood(Context context, final String email) {
        init(context);

        ServiceHelper.runOnZcloudService(context, new ZcloudRunnable() {
            @Override
            public void runOnBind(ZcloudRunnerService service) {
                service.queueGoodLoginPath(email);
            }
        });

    }

    /**
     * <p>Queues the Softbank login.</p>
     *
     * @param softbankSerial
     */
    public static void loginWithSoftbank(Context context, final String softbankSerial) {
        init(context);

        ServiceHelper.runOnZcloudService(context, new ZcloudRunnable() {
            @Override
            public void runOnBind(ZcloudRunnerService service) {
                service.queueSoftbankLogin(softbankSerial);
            }
        });

    }


    /**
     * <p>Queues the Ping login path.</p>
     *
     * @param email
     * @param password
     * @param deviceName
     * @param os
     * @param deviceId
     * @param phoneNumber
     */
    public static void loginForPing(Context context, final String email, final String password, final String deviceName, final String os, final String deviceId, final String phoneNumber) {
        init(context);

        ServiceHelper.runOnZcloudService(context, new ZcloudRunnable() {
            @Override
            public void runOnBind(ZcloudRunnerService service) {
                service.queuePingLoginPath(email, password, deviceName, os, deviceId, phoneNumber);
            }
        });

    }

    /**
     * <p>Queues the InTune login path.</p>
     *
     * @param itUsername
     * @param itPassword
     * @param deviceGUID
     */
    public static void loginForInTune(Context context, final String itUsername, final String itPassword, final String deviceGUID) {
        init(context);

        ServiceHelper.runOnZcloudService(context, new ZcloudRunnable() {
            @Override
            public void runOnBind(ZcloudRunnerService service) {
                service.queueInTuneLoginPath(itUsername, itPassword, deviceGUID);
            }
        });
    }

    /**
     * <p>Resets Password. Can be used when user forgets password.</p>
     *
     * @param activationId
     */
    public static void resetPassword(final Context context, final String activationId) {
        init(context);

        ServiceHelper.runOnZcloudService(context, new ZcloudRunnable() {
            @Override
            public void runOnBind(ZcloudRunnerService service) {
                service.queueForgotPasswordLoginPath(activationId);
            }
        });
    }

    /**
     * Passes a new threat to every registered callback whose filter allows it.
     */
    public static void notifyNewThreat(final Uri uri, final Threat det) {
        // Callbacks run synchronously on the caller's thread while lock is held. A copy of
        // threatFilters is iterated, so a callback may call startDetection or stopDetection from
        // inside onThreat.
        synchronized (lock) {
            ZipsStatistics.logEvent("Threat: " + det.getHumanThreatName());
            log("notifyNewThreat: " + det.getHumanThreatName() + " callbacks:" + threatFilters.size());
            // Filters run in registration order, and a callback registered several times by type
            // is called once for each of its matching filters.
            for (ThreatFilter filter : new ArrayList<>(threatFilters)) {
                final boolean allowsDetection = filter.allows(det);

                log("filter.allows(...):" + allowsDetection);

                if (allowsDetection) {
                    filter.callback.onThreat(uri, det);
                }
            }
        }
    }

    /**
     * Native detection is started on the service thread, after init has started the service.
     */
    public static void startNativeDetection(final Context context) {
        log("startNativeDetection()");
        init(context);

        ServiceHelper.runOnZcloudService(context, new ZcloudRunnable() {
            @Override
            public void runOnBind(ZcloudRunnerService service) {
                service.queueStartNativeDetection();
            }
        });
    }

    /**
     * Rescans only apps installed since the last recorded malware scan, and only after an initial
     * full scan has stored a date (STAT_MALWARE_DATE above 0).
     */
    public static void scanForNewApplications(Context context) {
        log("scanForNewApplications()");
        init(context);

        long pkgScanDate = ZipsStatistics.getLStat("STAT_MALWARE_DATE");
        if (pkgScanDate > 0) { // if init scan is done.
            PackageScanSession scanner = PackageScanner.newSession(context);
            // The Z9 engine replaces ZBLB when ZBLB scanning has been blocked through stored
            // statistics.
            scanner.addEngine(
                    ZipsStatistics.getBooleanStat("STAT_BLOCK_ZBLB_SCAN", false) ?
                            PackageScanner.ScanEngine.Z9 :
                            PackageScanner.ScanEngine.ZBLB);

            int scanCount = 0;
            Map<String, com.prinevia.zdetection.db.model.Threat> threatMap = null;
            PackageManager pm = context.getPackageManager();
            List<ApplicationInfo> apps = context.getPackageManager().getInstalledApplications(0);

            log("  ***************************************************");
            log("  * Last Malware Scan:\t\t" + ZipsStatistics.formatDate(context, pkgScanDate));
            for (ApplicationInfo appInfo : apps) {
                try {
                    PackageInfo pi = pm.getPackageInfo(appInfo.packageName, 0);
                    long installTime = pi.firstInstallTime;
                    // Apps installed before the last scan were covered by it and are skipped.
                    if (installTime >= pkgScanDate) {
                        if (threatMap == null) {
                            // The malware log is read lazily, only when at least one new app needs
                            // checking, and at most once per call.
                            threatMap = ThreatUtil.getExistingMalwareFromLog();
                        }

                        log("  * Package: \t\t" + appInfo.packageName);
                        log("  *\tinstall time: \t" + ZipsStatistics.formatDate(context, installTime));
                        long threatTime = 0;
                        com.prinevia.zdetection.db.model.Threat threat = threatMap.get(appInfo.packageName);
                        if (threat != null) {
                            threatTime = threat.getAttackTime();
                        }
                        log("  *\tThreat time: \t" + ZipsStatistics.formatDate(context, threatTime));
                        // With no recorded threat the time is 0, so the app is scanned. For
                        // example, last scan at 1000 and install at 1500: a threat time of 1200
                        // scans the app, while 1600 bypasses it.
                        if (threatTime < installTime) {
                            log("  *\tScanning now...");
                            scanner.addApplication(appInfo);
                            scanCount++;
                        } else {
                            log("  *\tBypassing scan since it was installed before the attack time." );
                        }
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // A package removed between listing and lookup throws here and is skipped; the
                    // loop goes on.
                    log("Exception: " + e);
                }
            }

            if (threatMap != null) {
                log("  * Unique Threat packages:\t" + threatMap.keySet().size());
            }
            log("  * Packages checked:\t\t" + apps.size());
            log("  * New packages after scan:\t" + scanCount);
            log("  ***************************************************");

            if (scanCount > 0) {
                // The scan date is advanced before the scan starts, so the next call only
                // considers apps installed after this point.
                ZipsStatistics.setStat("STAT_MALWARE_DATE", System.currentTimeMillis());
                //noinspection resource
                scanner.build().start();
            }
        }
    }

    /**
     * Starts a background scan whose handle is kept in asyncScan; a scan already running is
     * stopped first, so at most one is tracked.
     */
    public static void startMalwareScanAsync(Context context) {
        init(context);
        log("startMalwareScanAsync() ");
        if (asyncScan != null) {
            ZipsStatistics.logEvent("Cancelling existing async scan");
            log("\tCancelling existing scan.");
            asyncScan.stopScan();
        }

        ZipsStatistics.logEvent("Starting async scan");
        MalwareScanCallback callback = new MalwareScanCallback() {
            @Override
            public void onMaliciousApp(MaliciousAppInfo info) {
            }

            @Override
            public void onScanComplete() {
                // Completion resets the start statistic to 0, records the finish as the last
                // malware scan date and releases the handle.
                log("\tAsyncScanStart.");
                ZipsStatistics.setStat("STAT_MALWARE_START", 0L);
                ZipsStatistics.setStat("STAT_MALWARE_DATE", System.currentTimeMillis());
                ZipsStatistics.logEvent("Async scan complete");

                asyncScan = null;
            }

            // An error resets the start statistic but leaves the last scan date unchanged, so the
            // next call repeats the same kind of scan.
            @Override
            public void onScanError(Exception e) {
                log("\tAsyncScanStart: " + e);
                ZipsStatistics.setStat("STAT_MALWARE_START", 0L);
                ZipsStatistics.logEvent("Async scan error: " + e.getMessage());

                asyncScan = null;
            }

            @Override
            public void onScanProgress(int progress) {
            }

            @Override
            public void onScanStart(int max) {
                log("\tAsyncScanStart.");
                ZipsStatistics.setStat("STAT_MALWARE_START", System.currentTimeMillis());
            }

        };

        PackageScanSession scanner = PackageScanner.newSession(context);
        scanner.setCallback(callback);
        scanner.setServerUrl(ConfigStore.get("MALWARE_URL"));

        // With no recorded scan, the first run covers downloads and all installed APKs; once a
        // date exists, only installed APKs are scanned.
        if (ZipsStatistics.getLStat("STAT_MALWARE_DATE") <= 0) {
            scanner.addEngine(
                    ZipsStatistics.getBooleanStat("STAT_BLOCK_ZBLB_SCAN", false) ?
                            PackageScanner.ScanEngine.Z9 :
                            PackageScanner.ScanEngine.ZBLB);

            scanner.addTarget(ScanTarget.DOWNLOADS);
            scanner.addTarget(ScanTarget.ALL_INSTALLED_APKS);
            log("\tStarting full async scan...");
        } else {
            // When the combined white/blacklist feature is supported, later scans use only the
            // local Z9 engine.
            if(SupportedFeatures.isSupported(SupportedFeatures.FEATURE.COMBINED_WHITE_BLACKLIST)) {
                log("\tChecking ");
                scanner.addTarget(ScanTarget.ALL_INSTALLED_APKS);
                scanner.addEngine(PackageScanner.ScanEngine.Z9);
                log("\tStarting full LOCAL async scan since we have a blacklist..");
            }
            else {
                scanner.addTarget(ScanTarget.ALL_INSTALLED_APKS);
                log("\tStarting full async scan...");
                scanner.addEngine(
                        ZipsStatistics.getBooleanStat("STAT_BLOCK_ZBLB_SCAN", false) ?
                                PackageScanner.ScanEngine.Z9 :
                                PackageScanner.ScanEngine.ZBLB);

            }
        }

        // The handle is stored so a later call can stop this scan; the callbacks above set it back
        // to null when the scan ends.
        asyncScan = scanner.build().start();
    }

    /**
     * <p>Overloaded method for {@link #startMalwareScan(Context, MalwareScanCallback, List, ScanType, boolean)}</p>
     * <p>This method uses <code>false</code> for incremental scan</p>
     *
     * @param apkPaths
     * @param type
     * @param callback
     */
    public static MalwareScanController startMalwareScan(Context context, MalwareScanCallback callback, List<String> apkPaths, ScanType type) {
        // Always a full scan: incremental is fixed to false.
        return startMalwareScan(context, callback, apkPaths, type, false);
    }

    /**
     * <p>Starts a malware scan on the supplied list of apps. If the apkPaths list is null or zero size
     * the scanner will scan the usual directories on the device.</p>
     *
     * @param apkPaths
     * @param type
     * @param incrementalScan true -> scan only the file paths that have changed since last scan; false -> scan all file paths
     */
    public static MalwareScanController startMalwareScan(Context context, MalwareScanCallback callback, List<String> apkPaths, ScanType type, boolean incrementalScan) {
        // Builds a scan whose wrapper callback logs events and updates scan statistics before
        // forwarding each event to the caller's callback.
        init(context);

        // A null or empty list selects the default targets (downloads and all installed APKs)
        // instead of named paths.
        boolean scanAll = (apkPaths == null || apkPaths.size() == 0);
        log("startMalwareScan(" + type + ")");
        log("\tincrementalScan=" + incrementalScan);

        MalwareScanCallback cb = new MalwareScanCallback() {
            @Override
            public void onScanStart(int max) {
                callback.onScanStart(max);
            }

            @Override
            public void onScanProgress(int progress) {
                callback.onScanProgress(progress);
            }

            @Override
            public void onScanError(Exception e) {
                ZipsStatistics.logEvent("Manual scan error: " + e.getMessage());
                callback.onScanError(e);
            }

            @Override
            public void onScanComplete() {
                ZipsStatistics.logEvent("Manual scan complete.");
                // Completion also records the manual scan date, which the next incremental scan
                // uses as its modified-since cutoff.
                ZipsStatistics.setStat("STAT_MALWARE_START", 0L);
                ZipsStatistics.setStat("STAT_MALWARE_DATE", System.currentTimeMillis());
                ZipsStatistics.setStat("STAT_MANUAL_MALWARE_DATE", System.currentTimeMillis());
                callback.onScanComplete();
            }

            @Override
            public void onMaliciousApp(MaliciousAppInfo info) {
                ZipsStatistics.logEvent("Manual scan found: " + info.packageName);
                callback.onMaliciousApp(info);
            }
        };

        PackageScanSession scanner = PackageScanner.newSession(context);
        scanner.setCallback(cb);
        if (incrementalScan) {
            // Only files modified after the last completed manual scan are scanned; an interrupted
            // scan does not move this date.
            scanner.setModifiedSince(ZipsStatistics.getLStat("STAT_MANUAL_MALWARE_DATE"));
        }

        // scan choice
        if (type == ScanType.LOCAL) {
            // LOCAL uses only Z9 and SERVER only HTTP; any other value, including null, adds both
            // engines.
            scanner.addEngine(PackageScanner.ScanEngine.Z9);
            ZipsStatistics.logEvent("Starting local-only manual scan");
        } else if (type == ScanType.SERVER) {
            scanner.addEngine(PackageScanner.ScanEngine.HTTP);
            ZipsStatistics.logEvent("Starting remote-only manual scan");
        } else {
            ZipsStatistics.logEvent("Starting remote and local manual scan");
            // local and remote
            scanner.addEngine(PackageScanner.ScanEngine.HTTP);
            scanner.addEngine(PackageScanner.ScanEngine.Z9);
        }

        scanner.setServerUrl(ConfigStore.get("MALWARE_URL"));

        if (scanAll) {
            scanner.addTarget(ScanTarget.DOWNLOADS);
            scanner.addTarget(ScanTarget.ALL_INSTALLED_APKS);
        } else {
            for (String filename : apkPaths) {
                scanner.addPath(filename);
            }
        }

        return scanner.build().start();
    }

    /**
     * <p>Starts a malware scan on the supplied list of files. Returns null if the list is null.</p>
     *
     * @param apkPaths
     * @param type
     * @param callback
     */
    public static MalwareScanController startMalwareFileScan(Context context, MalwareScanCallback callback, List<File> apkPaths, ScanType type, boolean remoteScan) {
        // Unlike startMalwareScan, the caller's callback is used directly, so no scan dates are
        // recorded here.
        init(context);

        log("startMalwareFileScan(" + type + ")");

        // A null list returns null without starting anything; an empty list still builds and
        // starts a session with no files.
        if (apkPaths != null) {
            PackageScanSession scanner = PackageScanner.newSession(context);
            scanner.setCallback(callback);

            // scan choice
            if (type == ScanType.LOCAL) {
                scanner.addEngine(PackageScanner.ScanEngine.Z9);
                ZipsStatistics.logEvent("\tStarting local-only manual scan");
            } else if (type == ScanType.SERVER) {
                scanner.addEngine(PackageScanner.ScanEngine.HTTP);
                ZipsStatistics.logEvent("\tStarting remote-only manual scan");
            } else {
                ZipsStatistics.logEvent("\tStarting remote and local manual scan");
                // local and remote
                scanner.addEngine(PackageScanner.ScanEngine.HTTP);
                scanner.addEngine(PackageScanner.ScanEngine.Z9);
            }

            // Without remoteScan the session is marked local only, whichever engines the scan type
            // added.
            if (!remoteScan) {
                scanner.setLocalOnly(true);
            }

            scanner.setServerUrl(ConfigStore.get("MALWARE_URL"));
            for (File filename : apkPaths) {
                scanner.addFile(filename);
            }

            return scanner.build().start();
        }

        return null;
    }

    /**
     * Runs the native integrity check synchronously after init; results are not returned here.
     */
    public static void checkDeviceIntegrity(Context context) {
        init(context);
        log("Calling Zips.checkDeviceIntegrity");
        Zips.checkDeviceIntegrity();
    }

    /**
     * Runs a synchronous quick scan of candidate app paths and their native libraries, returning
     * the native result or an empty array if any step throws.
     */
    public static String[] runQuickMalwareScan(Context context) {
        log("runQuickMalwareScan");
        // extractAssets applies its usual rules to zdb.bin: it is copied only when missing locally
        // or older than the bundled copy.
        try {
            // FORCE extraction so we can scan
            extractAssets(context, Arrays.asList(new String[]{"zdb.bin"}));

            // let's get potential malware files first.
            List<String> searchPaths = MalwareFileUtils.getCandidatePaths(context, false);

            // native library paths for the candidate files
            List<String> libPaths = MalwareFileUtils.getNativeLibPaths(context, searchPaths.toArray(new String[0]));


            // make sure we are not logging when on release ver
            if (!Version.IS_RELEASE_VER) {
                // Paths are logged only on non-release builds.
                for (int i = 0; i < searchPaths.size(); i++) {
                    log("\tAdding app : " + searchPaths.get(i));
                }
            }

            return Zips.runQuickScan(searchPaths.toArray(new String[0]), libPaths.toArray(new String[0]));
        } catch (Exception ex) {
            log("\tException: " + ex);
            ex.printStackTrace();
        }

        return new String[0];
    }

    /**
     * Stops the detection service if it was started and marks detection as not started.
     * Registered threat filters are kept.
     */
    public static void stopAllDetection() {
        synchronized (lock) {
            // The service is stopped only if init had started it and a context is available; the
            // flag is cleared either way, so the next init runs full setup again.
            if (detectionStarted && appContext != null) {
                appContext.stopService(new Intent(appContext, ZcloudRunnerService.class));
            }

            detectionStarted = false;
        }
    }

    /**
     * Sets tracking IDs.
     * Can be retrieved later through {@link ZDetectionInternal#getTrackingId1()} or {@link ZDetectionInternal#getTrackingId2()}
     */
    public static void setTrackingIds(String trackingId1, String trackingId2) {
        // Stored without the lock; readers may see one id updated before the other.
        ZDetectionInternal.trackingId1 = trackingId1;
        ZDetectionInternal.trackingId2 = trackingId2;
    }

    public static String getTrackingId1() {
        return trackingId1;
    }

    public static String getTrackingId2() {
        return trackingId2;
    }

    /**
     * Reads commands from the given URL.
     *
     * @param url Specify optional commands URL. NULL or empty = use default.
     */
    public static void readCommands(String url) {
        log("readCommands()");
        // A null or empty URL falls back to the commands URL from TRMHelper.
        PushRegistrar.fetchCommands(TextUtils.isEmpty(url) ? TRMHelper.INSTANCE.getCommandsUrl() : url);
    }

    /**
     * Threat filter tied to one callback: severity-only, type-only, or neither, which passes every
     * threat.
     */
    private static class ThreatFilter {
        ThreatSeverity severity = null;
        ThreatType type = null;
        final ThreatCallback callback;


        private ThreatFilter(ThreatCallback callback) {
            // Rejecting null here means every filter in the list has a usable callback when
            // notifyNewThreat calls it.
            if (callback == null) {
                throw new NullPointerException();
            }
            this.callback = callback;
        }

        private static ThreatFilter forType(ThreatCallback callback, ThreatType type) {
            ThreatFilter ret = new ThreatFilter(callback);
            ret.type = type;
            return ret;
        }

        private static ThreatFilter forSeverity(ThreatCallback callback, ThreatSeverity severity) {
            ThreatFilter ret = new ThreatFilter(callback);
            ret.severity = severity;
            return ret;
        }

        boolean allows(Threat det) {
            // Severity compares enum ordinals, so the threat passes when its ordinal is equal to
            // or greater than the filter's ordinal.
            if (severity != null && det.getThreatSeverity().ordinal() < severity.ordinal()) {
                return false;
            }

            // A type filter matches when the threat's internal id equals the type's value; with no
            // type set, every threat that passed the severity check is allowed.
            return type == null || det.getThreatInternalID() == type.getValue();
        }
    }
}
