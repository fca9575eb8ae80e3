package com.prinevia.zdetection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.os.Looper;

import com.prinevia.zdetection.api.v1.DetectionState;
import com.prinevia.zdetection.api.v1.DetectionStateCallback;
import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.api.v1.enums.ZErrorState;
import com.prinevia.zdetection.service.ZcloudRunnerService;
import com.prinevia.zips.Zips;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays the system's part for the SDK under Robolectric: runs the service the SDK asked to start
 * and answers its binds, and waits for work the SDK does on its own threads.
 */
public final class SdkHost {
    private SdkHost() {
    }

    public static ServiceController<ZcloudRunnerService> runStartedService(Application app) {
        // a device with no managed (MDM) restrictions
        shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(new Bundle());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ZcloudRunnerService.class.getName(), started.getComponent().getClassName());
        ServiceController<ZcloudRunnerService> service = Robolectric.buildService(ZcloudRunnerService.class, started).create().startCommand(0, 1);
        shadowOf(app).setComponentNameAndServiceForBindService(started.getComponent(), service.get().onBind(started));
        return service;
    }

    /**
     * Starts the SDK as a host app does, with local detection running (the engine takes events).
     */
    public static ServiceController<ZcloudRunnerService> startEngine(Application app) throws Exception {
        List<DetectionState> states = new CopyOnWriteArrayList<>();
        DetectionStateCallback callback = (oldState, newState) -> states.add(newState);
        ZDetection.addDetectionStateCallback(callback);
        ZDetection.initialize(app);
        ServiceController<ZcloudRunnerService> service = runStartedService(app);
        // unlicensed, the device login is refused first; local detection starts after that
        await(() -> states.stream().skip(1).anyMatch(s -> s.errorState == ZErrorState.LOGIN_CANCELLED));
        ZDetection.removeDetectionStateCallback(callback);
        ZDetection.startDetecting(app);
        await(() -> Zips.isDetectionRunning() == 1);
        return service;
    }

    public static void stopEngine(ServiceController<ZcloudRunnerService> service) throws Exception {
        ZDetection.shutdownZIAPEngine();
        if (service != null) {
            service.destroy();
        }
        await(() -> Zips.isDetectionRunning() == 0);
    }

    /**
     * Returns the first non-null value the probe gives within 20 s, running the main looper
     * meanwhile.
     */
    public static <T> T await(Callable<T> probe) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = probe.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(20);
        }
        fail("timed out");
        return null;
    }
}
