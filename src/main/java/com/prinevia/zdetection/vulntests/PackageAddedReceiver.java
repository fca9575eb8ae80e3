/*
 * Reacts to package install and removal broadcasts by queuing the work on a single-thread
 * executor, so each broadcast is handled off the callback thread and in arrival order. For an
 * install, every package sharing the new UID goes into one scan session, whitelisted entries are
 * dropped from the threat logs and vulnerability checks run. For a removal, a stored malware
 * threat for that package triggers log cleaning and a Knox protection call. Broadcasts are ignored
 * on an emulator or before detection has started.
 */
package com.prinevia.zdetection.vulntests;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;

import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.scanner.PackageScanner;
import com.prinevia.zdetection.threatlog.ThreatLogCleaner;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.internal.internalevent.vulnerabilities.VulnerabilityCheck;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zdetection.utils.ZipsStatistics;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Handles package added/removed broadcasts: scans newly added packages and
 * clears malware threats of removed ones, applying Knox protection to them.
 */
public class PackageAddedReceiver extends BroadcastReceiver {

    /**
     * Created on demand and shut down when the last queued task finishes; guarded, together with
     * pendingCount, by the class lock.
     */
    private ExecutorService executor;
    /**
     * Number of submitted tasks not yet finished; reaching zero is what lets the executor be
     * released.
     */
    private int pendingCount = 0;

    /**
     * Returns right after queuing so the broadcast callback is not blocked; the scanning and log
     * work run on the executor thread.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {

        logInfo("zIPS PackageAddedreceiver has been called: " + intent.getAction());

        if (ZDetection.isEmulator(context)) {
            logInfo("Device is emulator, ignoring");
            return;
        }

        if (!ZDetectionInternal.hasZDetectionStarted()) {
            logWarning("PackageAddedReceiver received intent but zdetection not yet started, ignoring");
            return;
        }

        // Creation, counting and submission share one lock, so a finishing task cannot shut the
        // executor down between the null check and submit.
        synchronized (PackageAddedReceiver.class) {
            if (executor == null) {
                executor = Executors.newSingleThreadExecutor();
            }
            pendingCount++;
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    // Actions other than added or removed are accepted but do nothing beyond the
                    // pending-count bookkeeping.
                    if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
                        handleAddedPackage(context, intent);
                    } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
                        handleRemovedPackage(context, intent);
                    }
                    // the executor is released once no work is pending
                    synchronized (PackageAddedReceiver.class) {
                        pendingCount--;
                        if (pendingCount == 0) {
                            executor.shutdown();
                            // Clearing the field makes the next broadcast create a fresh executor,
                            // since a shut-down executor rejects new tasks.
                            executor = null;
                        }
                    }
                }
            });
        }
    }

    /**
     * All packages sharing the broadcast's UID are scanned together in one session; any exception,
     * such as a package vanishing before getApplicationInfo, is logged and ends the method before
     * the session starts.
     */
    private void handleAddedPackage(Context context, Intent intent) {
        try {
            // -1 is used when the extra is absent.
            final int uid = intent.getIntExtra(Intent.EXTRA_UID, -1);
            logInfo("\tdoAddedCheck: " + intent);
            final String[] packages = context.getPackageManager().getPackagesForUid(uid);

            // Null or empty means no package is known for the UID, so nothing is scanned or
            // cleaned.
            if (packages != null && packages.length > 0) {

                // check for malware threat - default is zblb scan
                final PackageScanner.PackageScanSession session = PackageScanner.newSession(context);

                PackageScanner.ScanEngine scanType = PackageScanner.ScanEngine.ZBLB;
                // When this stat is true the Z9 engine replaces ZBLB; only one engine is ever
                // added to the session.
                boolean z9Enabled = ZipsStatistics.getBooleanStat("STAT_BLOCK_ZBLB_SCAN", false);

                if (z9Enabled) {
                    scanType = PackageScanner.ScanEngine.Z9;
                }
                session.addEngine(scanType);

                logInfo("\t\tScanning newly added package(s): " + packages.length);

                for (String pkg : packages) {

                    final ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(pkg, 0);
                    // Applications are only collected here; scanning starts after the loop via
                    // build().start().
                    session.addApplication(appInfo);
                    logInfo("\t\tPackage: " + pkg);
                    logInfo("\t\tPath: " + appInfo.publicSourceDir);

                    // whitelisted packages are removed from the threat logs
                    if (ZDetectionInternal.isAppWhiteListed(appInfo.publicSourceDir)) {
                        ThreatUtil.removePackageFromThreatLogs(context, appInfo.publicSourceDir);
                    }

                    VulnerabilityCheck.checkPackage(context, pkg); // check for vulnerabilities
                }

                // refresh the malware timestamp if one is already set
                if (ZipsStatistics.getLStat("STAT_MALWARE_DATE") > 0) {
                    ZipsStatistics.setStat("STAT_MALWARE_DATE", System.currentTimeMillis());
                }

                // Runs after the per-package whitelist removals, then the session is built and
                // started.
                ThreatLogCleaner.clean(context);

                session.build().start();

            }
        } catch (Exception e) {
            ZLog.errorException("Malware check error", e);
        }
    }

    /**
     * Matches the removed package against stored malware threats; only the first match triggers
     * log cleaning and Knox protection, and malwareThreatRemoved is called for the package whether
     * or not a match was found.
     */
    private void handleRemovedPackage(Context context, Intent intent) {
        logInfo("\tdoRemovedCheck: " + intent);

        if (intent == null || intent.getData() == null) {
            logInfo("\t\tIntent isn't valid. Ignoring.");
            return;
        }

        try {
            // For a package URI the scheme-specific part is the bare package name, e.g.
            // package:com.example.app gives com.example.app.
            String packageName = intent.getData().getEncodedSchemeSpecificPart();
            logInfo("\t\tRemoved package: package=" + packageName);

            // look for a malware threat of the removed package
            List<Threat> threats = ThreatUtil.getAllMalwareThreats();
            logInfo("\t\tThreat Log: count=" + threats.size());
            for (Threat threat : threats) {
                if (TextUtils.equals(threat.getPackageName(), packageName)) {
                    logInfo("\t\t\tUninstalled an app in the malware event! : " + threat.getMalwareName());
                    ThreatLogCleaner.clean(context);
                    ZDetectionInternal.getConfiguration().applyKnoxProtectionToPackage(context, threat.getPackageName(), true);
                    break;
                }
            }

            ThreatUtil.malwareThreatRemoved(packageName);

        } catch (Exception e) {
            ZLog.errorException("Exception in doRemovedCheck()", e);
        }
    }

    /**
     * Prefixes every message with the class name so this receiver's log lines can be filtered.
     */
    final static void logInfo(String info) {
        ZLog.i("PackageAddedReceiver: " + info);
    }

    final static void logWarning(String info) {
        ZLog.w("PackageAddedReceiver: " + info);
    }
}
