/*
 * Tests the malware scan of installed apps in LOCAL, SERVER and LOCAL_AND_SERVER modes, and the
 * URL scan, with the SDK's cloud URLs set to a fresh CloudStandIn before each test. install()
 * writes an APK file and registers a package whose source dirs point at it. scan() starts a scan
 * and polls until the callback has reported completion or an error, returning every entry as a
 * sorted list without duplicates. The local list file, CloudStandIn's SHA-256 and domain sets
 * decide what counts as malicious, and setting its failing flag makes the later scans end in
 * errors.
 */
package com.prinevia.zdetection.api.v1;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.prinevia.zdetection.SdkHost;
import com.prinevia.zdetection.api.v1.enums.ScanType;
import com.prinevia.zdetection.api.v1.malware.MaliciousAppInfo;
import com.prinevia.zdetection.api.v1.malware.MalwareScanCallback;
import com.prinevia.zdetection.api.v1.siteinsight.UrlScanResultIF;
import com.prinevia.zdetection.utils.ConfigStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.zdetection.CloudStandIn;

/**
 * The malware scan of the installed apps (local blacklist, scan server or both) and the URL scan,
 * against the cloud stand-in the stored cloud URLs point at.
 */
@RunWith(RobolectricTestRunner.class)
public class ScansTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private CloudStandIn cloud;

    @Before
    public void setUp() throws Exception {
        // A new CloudStandIn per test keeps its sets and failing flag from carrying over between
        // tests.
        cloud = new CloudStandIn();
        ZDetection.initialize(app);
        ConfigStore.set("MALWARE_URL", cloud.url() + "/samples/query");
        ConfigStore.set("STAT_SITEINSIGHT_URL", cloud.url() + "/urls/validate");
    }

    @After
    public void tearDown() {
        ZDetection.shutdownZIAPEngine();
        cloud.close();
    }

    private void install(String pkg, String apkName, String content) throws Exception {
        File apk = new File(app.getCacheDir(), apkName);
        Files.write(apk.toPath(), content.getBytes());
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.publicSourceDir = apk.getPath();
        pi.applicationInfo.sourceDir = apk.getPath();
        // Both publicSourceDir and sourceDir point at the written file, so the scan finds the
        // content whichever of the two it reads.
        shadowOf(app.getPackageManager()).installPackage(pi);
    }

    /** The scan's malicious apps, or its error. */
    private List<String> scan(ScanType type) throws Exception {
        List<String> found = new CopyOnWriteArrayList<>();
        MalwareScanCallback cb = new MalwareScanCallback() {
            public void onScanStart(int max) {
            }

            public void onScanProgress(int progress) {
            }

            public void onScanError(Exception e) {
                found.add("error");
            }

            public void onScanComplete() {
                found.add("complete");
            }

            public void onMaliciousApp(MaliciousAppInfo info) {
                found.add(info.packageName);
            }
        };
        ZDetection.startMalwareScan(app, type, cb);
        SdkHost.await(() -> found.contains("complete") || found.contains("error"));
        // The TreeSet sorts and removes duplicates, so a package reported twice appears once.
        // Package names sort before "complete" because '.' precedes 'p', which fixes the order of
        // the expected lists below.
        return new ArrayList<>(new TreeSet<>(found));
    }

    @Test
    public void malwareScan() throws Exception {
        install("com.example.sample", "sample.apk", "known bad sample");
        install("com.example.listed", "listed.apk", "on the local list");
        install("com.example.clean", "clean.apk", "clean");
        // The local list file zblb.txt names listed.apk, and the LOCAL scan below reports
        // com.example.listed, the package installed from that file.
        Files.write(new File(app.getFilesDir(), "zblb.txt").toPath(), "listed.apk\n".getBytes());
        StringBuilder hex = new StringBuilder();
        // The sample content's SHA-256 is added to the cloud's malicious set as lowercase hex, so
        // a SERVER scan flags com.example.sample. %02x keeps leading zeros, so byte 0x0a becomes
        // "0a".
        for (byte b : MessageDigest.getInstance("SHA-256").digest("known bad sample".getBytes())) {
            hex.append(String.format("%02x", b));
        }
        cloud.maliciousSha256.add(hex.toString());

        assertEquals(Arrays.asList("com.example.listed", "complete"), scan(ScanType.LOCAL));
        assertEquals(Arrays.asList("com.example.sample", "complete"), scan(ScanType.SERVER));
        // The combined scan reports the union of the two single-mode results.
        assertEquals(Arrays.asList("com.example.listed", "com.example.sample", "complete"), scan(ScanType.LOCAL_AND_SERVER));
        cloud.failing = true;
        // With the cloud failing, the SERVER scan yields the error entry alone, with no
        // "complete".
        assertEquals(Arrays.asList("error"), scan(ScanType.SERVER));
    }

    @Test
    public void urlScan() throws Exception {
        cloud.maliciousDomains.add("evil.example");
        List<String> verdicts = new CopyOnWriteArrayList<>();
        UrlScanResultIF result = new UrlScanResultIF() {
            public void onUrlScanResult(String url, boolean malicious) {
                verdicts.add(url + " " + malicious);
            }

            public void onUrlScanError(String url, Exception e) {
                verdicts.add(url + " error");
            }
        };
        // The listed domain is evil.example, yet the login.evil.example URL is expected to come
        // back malicious.
        ZDetection.scanUrl("http://login.evil.example/x", result);
        ZDetection.scanUrl("https://good.example/", result);
        // The two verdicts may arrive in either order, so the final check compares sets rather
        // than lists.
        SdkHost.await(() -> verdicts.size() == 2);
        cloud.failing = true;
        ZDetection.scanUrl("https://good.example/", result);
        SdkHost.await(() -> verdicts.size() == 3);
        assertEquals(new TreeSet<>(Arrays.asList("http://login.evil.example/x true", "https://good.example/ false", "https://good.example/ error")), new TreeSet<>(verdicts));
    }
}
