/*
 * Each test starts the engine through SdkHost.startEngine and stops it in a finally block, so a
 * failed assertion still shuts it down. Threats are seeded straight into the content provider by
 * logMalware and read back through ThreatUtil by logged, and packages are made visible to the
 * receiver through Robolectric's shadow PackageManager by install. The receiver is driven by
 * calling onReceive directly with hand-built package intents. Its effects show up on other
 * threads, so each check is wrapped in SdkHost.await rather than asserted at once.
 */
package com.prinevia.zdetection.vulntests;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.prinevia.zdetection.SdkHost;
import com.prinevia.zdetection.api.v1.ThreatCallback;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.db.contentprovider.ZDetectionProvider;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.service.ZcloudRunnerService;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zips.zcloud.ZipsZcloud;
import com.prinevia.zcloud.proto.ZCloudProto;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * Package broadcasts: a removed package's malware threats leave the log and the engine hears of the
 * removal; an added package is scanned (a blacklisted one becomes a logged threat that reaches the
 * malicious-app callbacks), and the threat log and the unknown-sources state are brought up to date.
 */
@RunWith(RobolectricTestRunner.class)
public class PackageAddedReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Inserts a malware threat row through the provider's threats URI. The package name doubles as
     * threatUUID, and the forensic JSON carries the package, its path and the source INSTALLED,
     * which is what ThreatUtil later filters on.
     */
    private void logMalware(String pkg, String path) throws Exception {
        ContentValues v = new ContentValues();
        v.put("threatUUID", pkg);
        v.put("threatInternalId", ThreatType.APK_SUSPECTED.getValue());
        v.put("threatTime", 1L);
        v.put("threatForensicJSON", new JSONObject().put("PackageName", pkg).put("MalwarePath", path).put("MalwareSource", "INSTALLED").toString());
        app.getContentResolver().insert(ZDetectionProvider.getContentUriThreats(app), v);
    }

    /**
     * A sorted set makes the assertions independent of row order, and logging the same package
     * twice still counts once.
     */
    private TreeSet<String> logged() {
        return ThreatUtil.getAllMalwareThreats().stream().map(Threat::getPackageName).collect(Collectors.toCollection(TreeSet::new));
    }

    /** The event the engine took last, when it has that name. */
    private static ZCloudProto.ZCloudEvent lastEvent(File events, ZipsZcloud.zips_event_names name) throws Exception {
        // The events file holds a single serialized event, parsed whole. A missing file gives
        // null, as does a last event of another name, so the caller's await keeps waiting in both
        // cases.
        ZCloudProto.ZCloudEvent e = events.exists() ? ZCloudProto.ZCloudEvent.parseFrom(Files.readAllBytes(events.toPath())) : null;
        return e != null && e.getHeader().getZipsEventName() == name ? e : null;
    }

    private void install(String pkg, File apk, int uid) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.publicSourceDir = apk.getPath();
        pi.applicationInfo.uid = uid;
        // Besides the package itself, the uid is mapped to the package, matching the EXTRA_UID the
        // added broadcasts carry.
        shadowOf(app.getPackageManager()).installPackage(pi);
        shadowOf(app.getPackageManager()).setPackagesForUid(uid, pkg);
    }

    @Test
    public void blacklistedPackageIsAThreatUntilRemoved() throws Exception {
        ServiceController<ZcloudRunnerService> service = SdkHost.startEngine(app);
        List<com.prinevia.zdetection.api.v1.Threat> seen = new CopyOnWriteArrayList<>();
        // The callback only collects threats, so the test can count how many reached the
        // malicious-app listeners.
        ThreatCallback callback = (uri, threat) -> seen.add(threat);
        ZDetection.detectMaliciousApp(app, callback);
        try {
            File spy = new File(app.getCacheDir(), "spy.apk");
            Files.write(spy.toPath(), new byte[]{2});
            // Listing the file name spy.apk in zblb.txt is what makes this package blacklisted for
            // the scan triggered below.
            Files.write(new File(app.getFilesDir(), "zblb.txt").toPath(), "spy.apk\n".getBytes());
            install("org.example.spy", spy, 10124);
            new PackageAddedReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.example.spy")).putExtra(Intent.EXTRA_UID, 10124));
            SdkHost.await(() -> !seen.isEmpty());
            assertEquals(ThreatType.APK_SUSPECTED, seen.get(0).getThreatType());
            assertEquals(new TreeSet<>(Arrays.asList("org.example.spy")), logged());
            // The threat's stored path must be the installed apk's publicSourceDir, the path of
            // the file written above.
            assertEquals(spy.getPath(), ThreatUtil.getThreatPath(app, ThreatUtil.getAllMalwareThreats().get(0)));

            // The package leaves the PackageManager before the removal broadcast, as on a device,
            // so the receiver sees it as gone.
            shadowOf(app.getPackageManager()).deletePackage("org.example.spy");
            new PackageAddedReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:org.example.spy")));
            SdkHost.await(() -> logged().isEmpty());
            // Removing the threat must not fire the callback again, so the count stays at the one
            // threat seen on install.
            assertEquals(1, seen.size());
        } finally {
            ZDetection.stopDetecting(callback);
            SdkHost.stopEngine(service);
        }
    }

    @Test
    public void packageRemovedAndAdded() throws Exception {
        ServiceController<ZcloudRunnerService> service = SdkHost.startEngine(app);
        try {
            File trusted = new File(app.getCacheDir(), "trusted.apk");
            Files.write(trusted.toPath(), new byte[]{1});
            logMalware("com.example.evil", "/data/app/Evil.apk");
            logMalware("com.example.gone", "/data/app/gone.apk");
            // Of the three threats, only trusted points at a real file, and it is the only one
            // installed below.
            logMalware("com.example.trusted", trusted.getPath());
            // Unknown sources is preset to true so that the vulnerability check has to turn it
            // off.
            app.getSharedPreferences("unknown_sources", 0).edit().putBoolean("unknown_sources", true).commit();

            assertEquals(new TreeSet<>(Arrays.asList("com.example.evil", "com.example.gone", "com.example.trusted")), logged());
            assertEquals("com.example.evil", ThreatUtil.getLatestThreatByPackage("com.example.evil", "/data/app/Evil.apk", "INSTALLED").getPackageName());

            install("com.example.trusted", trusted, 10123);
            new PackageAddedReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.evil")));
            File events = new File(app.getFilesDir(), "zcloud_event.bin");
            ZCloudProto.ZCloudEvent told = SdkHost.await(() -> lastEvent(events, ZipsZcloud.zips_event_names.EVENT_MALICIOUS_APP_MITIGATED));
            assertEquals("com.example.evil", told.getZipsEvent().getMaliciousAppMitigated().getPackageName());
            // One removal broadcast for evil also drops gone, because gone is not installed
            // either. Trusted survives because it is installed.
            assertEquals(new TreeSet<>(Arrays.asList("com.example.trusted")), logged()); // evil, and gone (not installed)

            // the added app is trusted by the engine (its whitelist), so its logged threat goes
            Files.write(new File(app.getFilesDir(), "zwl.txt").toPath(), "trusted.apk\n".getBytes());
            // gone2 is logged just before the add, and the await below expects it cleared along
            // with the whitelisted trusted package.
            logMalware("com.example.gone2", "/data/app/gone2.apk");
            new PackageAddedReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.trusted")).putExtra(Intent.EXTRA_UID, 10123));
            SdkHost.await(() -> logged().isEmpty());
            // the vulnerability check saw that unknown sources are off now
            SdkHost.await(() -> !app.getSharedPreferences("unknown_sources", 0).getBoolean("unknown_sources", true));
        } finally {
            SdkHost.stopEngine(service);
        }
    }
}
