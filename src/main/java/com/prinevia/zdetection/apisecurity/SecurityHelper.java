package com.prinevia.zdetection.apisecurity;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Process;

/**
 * Guards the content provider: only the host app itself, or apps signed with the host app's
 * certificate, may use it. Anyone else gets a SecurityException.
 */
public final class SecurityHelper {
    public static final SecurityHelper INSTANCE = new SecurityHelper();

    private SecurityHelper() {
    }

    /**
     * A null package (the caller could not be named) is judged by the calling uid.
     */
    public void checkAccessAllowed(Context context, String callingPackage) {
        if (callingPackage == null) {
            checkAccessAllowed(context);
            return;
        }
        if (!callingPackage.equals(context.getPackageName())
                && context.getPackageManager().checkSignatures(context.getPackageName(), callingPackage) != PackageManager.SIGNATURE_MATCH) {
            throw new SecurityException("Access denied for " + callingPackage);
        }
    }

    public void checkAccessAllowed(Context context) {
        int uid = Binder.getCallingUid();
        if (uid == Process.myUid() || uid == context.getApplicationInfo().uid) {
            return;
        }
        String[] packages = context.getPackageManager().getPackagesForUid(uid);
        if (packages != null) {
            for (String pkg : packages) {
                if (context.getPackageManager().checkSignatures(context.getPackageName(), pkg) == PackageManager.SIGNATURE_MATCH) {
                    return;
                }
            }
        }
        throw new SecurityException("Access denied for uid " + uid);
    }
}
