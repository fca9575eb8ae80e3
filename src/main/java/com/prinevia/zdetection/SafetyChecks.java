package com.prinevia.zdetection;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Process;

import com.prinevia.zdetection.internal.ZDetectionInternal;

/**
 * Answers the engine's questions about processes and users it sees, so that its threat log leaves
 * out the system's and the host app's own.
 */
public final class SafetyChecks {
    private SafetyChecks() {
    }

    public static final class ThreatLogCleaner {
        private ThreatLogCleaner() {
        }

        /**
         * A process is safe when it runs the host app or a system package. The process name is
         * taken up to its ':' suffix as the package name.
         */
        public static boolean isSafeProcess(String process) {
            Context ctx = ZDetectionInternal.getAppContext();
            if (ctx == null || process == null) {
                return false;
            }
            String pkg = process.split(":")[0];
            if (pkg.equals(ctx.getPackageName())) {
                return true;
            }
            try {
                return isSystem(ctx.getPackageManager().getApplicationInfo(pkg, 0));
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        /**
         * A user id is safe when it is a system id, the host app's own, or shared only by system
         * packages.
         */
        public static boolean isSafeUser(int uid) {
            if (uid < Process.FIRST_APPLICATION_UID) {
                return true;
            }
            Context ctx = ZDetectionInternal.getAppContext();
            if (ctx == null) {
                return false;
            }
            if (uid == ctx.getApplicationInfo().uid) {
                return true;
            }
            PackageManager pm = ctx.getPackageManager();
            String[] packages = pm.getPackagesForUid(uid);
            if (packages == null || packages.length == 0) {
                return false;
            }
            for (String pkg : packages) {
                try {
                    if (!isSystem(pm.getApplicationInfo(pkg, 0))) {
                        return false;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            }
            return true;
        }

        private static boolean isSystem(ApplicationInfo ai) {
            return (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        }
    }
}
