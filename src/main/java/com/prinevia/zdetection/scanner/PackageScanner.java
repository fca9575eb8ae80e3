/*
 * Scans APK files for malware. A session collects files as a map from path to package name, taken
 * from explicit adds and from the targets that build expands. build keeps only files modified at
 * or after the cutoff and turns the chosen engines into the local and HTTP flags of a Scan.
 * Scan.start checks the files one by one on a new thread, logs each malicious one through
 * EventInterpreter.logThreat and reports start, findings, progress, completion or error to the
 * callback. The order is: configure the session, build, start; stopScan sets a volatile flag that
 * is checked before each file.
 */
package com.prinevia.zdetection.scanner;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Environment;
import android.text.TextUtils;

import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.malware.MaliciousAppInfo;
import com.prinevia.zdetection.api.v1.malware.MalwareScanCallback;
import com.prinevia.zdetection.api.v1.malware.MalwareScanController;
import com.prinevia.zdetection.internal.EventInterpreter;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.utils.JsonHttp;
import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zips.Zips;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Scans APKs for malware on a thread of its own; each malicious one is logged as an APK_SUSPECTED
 * threat and passed to the threat callbacks. The local engines (Z9, ZBLB) ask the native
 * engine's blacklist; the HTTP engine posts each file's SHA-256 to the scan server, which answers
 * with a JSON object whose "malicious" is true or false.
 */
public final class PackageScanner {
    public enum ScanTarget {DOWNLOADS, ALL_INSTALLED_APKS}

    public enum ScanEngine {Z9, ZBLB, HTTP}

    private PackageScanner() {
    }

    public static PackageScanSession newSession(Context context) {
        return new PackageScanSession(context);
    }

    public static final class PackageScanSession {
        private final Context context;
        /**
         * With no engine added, build gives a Scan with both flags false: no file is ever found
         * malicious, but progress is still reported for each file.
         */
        private final EnumSet<ScanEngine> engines = EnumSet.noneOf(ScanEngine.class);
        private final EnumSet<ScanTarget> targets = EnumSet.noneOf(ScanTarget.class);
        // path -> package name ("" for a file that is no installed app)
        private final Map<String, String> files = new LinkedHashMap<>();
        private MalwareScanCallback callback;
        private String serverUrl;
        /**
         * Defaults to 0. Because File.lastModified returns 0 for a missing file, missing paths
         * pass the default cutoff but are dropped by any positive one.
         */
        private long modifiedSince;
        /**
         * When true, the HTTP engine is left out even if it was added.
         */
        private boolean localOnly;

        PackageScanSession(Context context) {
            // Only the application context is kept, not the context passed in.
            this.context = context.getApplicationContext();
        }

        public void setCallback(MalwareScanCallback callback) {
            this.callback = callback;
        }

        public void setServerUrl(String url) {
            this.serverUrl = url;
        }

        public void addEngine(ScanEngine engine) {
            engines.add(engine);
        }

        public void addTarget(ScanTarget target) {
            targets.add(target);
        }

        public void setModifiedSince(long millis) {
            modifiedSince = millis;
        }

        public void setLocalOnly(boolean localOnly) {
            this.localOnly = localOnly;
        }

        public void addPath(String path) {
            // An empty package name marks a file that is not an installed app; that later sets
            // MalwareSource to DOWNLOADED and makes the callback get the path.
            files.put(path, "");
        }

        public void addFile(File file) {
            files.put(file.getAbsolutePath(), "");
        }

        /**
         * Keyed by the app's public source path. A path added again keeps its first place in the
         * order but takes the later package name.
         */
        public void addApplication(ApplicationInfo app) {
            files.put(app.publicSourceDir, app.packageName);
        }

        public Scan build() {
            // Targets are expanded into the same map on every build call; repeated keys do not
            // duplicate entries.
            if (targets.contains(ScanTarget.ALL_INSTALLED_APKS)) {
                for (ApplicationInfo app : context.getPackageManager().getInstalledApplications(0)) {
                    // Apps with no source path and system apps are skipped.
                    if (app.publicSourceDir != null && (app.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                        addApplication(app);
                    }
                }
            }
            if (targets.contains(ScanTarget.DOWNLOADS)) {
                // listFiles returns null when the directory cannot be listed, which is treated as
                // an empty folder.
                File[] downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
                for (File f : downloads == null ? new File[0] : downloads) {
                    // The extension match ignores case, so "Tool.APK" is picked.
                    if (f.getName().toLowerCase().endsWith(".apk")) {
                        addFile(f);
                    }
                }
            }
            Map<String, String> picked = new LinkedHashMap<>();
            for (Map.Entry<String, String> e : files.entrySet()) {
                // The cutoff is inclusive, and the picked map is a separate copy, so adds made to
                // the session after build do not reach the Scan.
                if (new File(e.getKey()).lastModified() >= modifiedSince) {
                    picked.put(e.getKey(), e.getValue());
                }
            }
            // For example, engines {Z9, HTTP} with localOnly true give local true and http false.
            boolean http = engines.contains(ScanEngine.HTTP) && !localOnly;
            return new Scan(picked, engines.contains(ScanEngine.Z9) || engines.contains(ScanEngine.ZBLB), http, serverUrl, callback);
        }
    }

    public static final class Scan implements MalwareScanController {
        private final Map<String, String> files;
        private final boolean local;
        private final boolean http;
        private final String serverUrl;
        private final MalwareScanCallback callback;
        private volatile boolean stopped;

        Scan(Map<String, String> files, boolean local, boolean http, String serverUrl, MalwareScanCallback callback) {
            this.files = files;
            this.local = local;
            this.http = http;
            this.serverUrl = serverUrl;
            this.callback = callback;
        }

        /**
         * Returns this so the caller keeps a controller on which to call stopScan.
         */
        public MalwareScanController start() {
            new Thread(new Runnable() {
                public void run() {
                    Scan.this.run();
                }
            }, "PackageScanner").start();
            return this;
        }

        @Override
        public void stopScan() {
            // Takes effect before the next file; the file being checked finishes, and the return
            // then skips onScanComplete.
            stopped = true;
        }

        private void run() {
            try {
                // HTTP with no server URL fails before onScanStart, so the callback only gets
                // onScanError.
                if (http && TextUtils.isEmpty(serverUrl)) {
                    throw new IllegalStateException("No malware scan server set");
                }
                if (callback != null) {
                    // The count is the number of files left after the modification filter.
                    callback.onScanStart(files.size());
                }
                int done = 0;
                for (Map.Entry<String, String> e : files.entrySet()) {
                    if (stopped) {
                        return;
                    }
                    // The local check comes first and must return exactly 1; when it matches, the
                    // server is not asked about that file.
                    boolean malicious = (local && Zips.isFileOnBlacklist(e.getKey()) == 1) || (http && askServer(e.getKey()));
                    if (malicious) {
                        // The threat forensic data records package name, path and whether the file
                        // was installed or downloaded.
                        EventInterpreter.logThreat(ZDetectionInternal.getAppContext(), ThreatType.APK_SUSPECTED.getValue(), new JSONObject()
                                .put("PackageName", e.getValue()).put("MalwarePath", e.getKey())
                                .put("MalwareSource", e.getValue().isEmpty() ? "DOWNLOADED" : "INSTALLED"));
                    }
                    if (malicious && callback != null) {
                        callback.onMaliciousApp(new MaliciousAppInfo(e.getValue().isEmpty() ? e.getKey() : e.getValue()));
                    }
                    if (callback != null) {
                        // Progress counts every checked file, malicious or not, from 1 up to the
                        // count given to onScanStart.
                        callback.onScanProgress(++done);
                    }
                }
                if (callback != null) {
                    callback.onScanComplete();
                }
            } catch (Exception ex) {
                ZLog.errorException("PackageScanner: scan failed", ex);
                if (callback != null) {
                    callback.onScanError(ex);
                }
            }
        }

        private boolean askServer(String path) throws Exception {
            // getBoolean throws when "malicious" is missing or is not a boolean, which ends the
            // scan through the catch in run.
            return JsonHttp.post(serverUrl, new JSONObject().put("sha256", sha256(path)).put("path", path)).getBoolean("malicious");
        }

        /**
         * Streams the file in 8 KiB chunks and returns the digest as 64 lowercase hex characters;
         * a byte 0x0a becomes "0a".
         */
        private static String sha256(String path) throws Exception {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            try (InputStream in = new FileInputStream(path)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    md.update(buf, 0, n);
                }
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : md.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        }
    }
}
