/*
 * Binds the application context to ZcloudRunnerService with BIND_AUTO_CREATE and hands the bound
 * service to a ZcloudRunnable once connected. It unbinds as soon as the callback ends, so each
 * call is one bind, run and unbind cycle.
 */
package com.prinevia.zdetection.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.prinevia.zdetection.utils.ZLog;

/**
 * Binds to the detection service, runs the work on the bound service, then unbinds.
 */
public final class ServiceHelper {
    private ServiceHelper() {
    }

    public static void runOnZcloudService(final Context context, final ZcloudRunnable runnable) {
        // The application context is used for both bind and unbind, so the two calls match and the
        // binding is not tied to the caller's lifetime.
        final Context app = context.getApplicationContext();
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                try {
                    if (binder instanceof ZcloudServiceBinder) {
                        runnable.runOnBind(((ZcloudServiceBinder) binder).getService());
                    } else {
                        ZLog.w("ServiceHelper: detection service not bound", "binder", binder);
                    }
                } finally {
                    // This sits in finally, so the connection is released even when runOnBind
                    // throws or the binder is of another type.
                    app.unbindService(this);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        // When bindService returns false, no connection callback follows and the runnable never
        // runs; only a warning is logged.
        if (!app.bindService(new Intent(app, ZcloudRunnerService.class), connection, Context.BIND_AUTO_CREATE)) {
            ZLog.w("ServiceHelper: cannot bind the detection service");
        }
    }
}
