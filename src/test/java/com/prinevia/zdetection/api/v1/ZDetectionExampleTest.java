/*
 * Runs the SDK as a host app does. It registers a DetectionStateCallback, initializes, runs the
 * started service, and waits first for the unlicensed login refusal, then for local detection. It
 * also checks that a licence key is rejected and not stored. The teardown removes the callback,
 * shuts the engine down, destroys the service only if one was created, and waits until no
 * detection runs. The licence test, which starts nothing, also passes through it.
 */
package com.prinevia.zdetection.api.v1;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;

import com.prinevia.zdetection.SdkHost;
import com.prinevia.zdetection.api.v1.enums.ZCloudState;
import com.prinevia.zdetection.api.v1.enums.ZEngineState;
import com.prinevia.zdetection.api.v1.enums.ZErrorState;
import com.prinevia.zdetection.service.ZcloudRunnerService;
import com.prinevia.zips.Zips;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDK used as a host app uses it (the README's example): start-up, detection state, the
 * licence, and what runs without one.
 */
@RunWith(RobolectricTestRunner.class)
public class ZDetectionExampleTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A CopyOnWriteArrayList, since states are added from SDK threads while seen() streams over
     * the list.
     */
    private final List<DetectionState> states = new CopyOnWriteArrayList<>();
    private final DetectionStateCallback callback = (oldState, newState) -> states.add(newState);
    private ServiceController<ZcloudRunnerService> service;

    @After
    public void shutDown() throws Exception {
        ZDetection.removeDetectionStateCallback(callback);
        ZDetection.shutdownZIAPEngine();
        if (service != null) {
            service.destroy();
        }
        SdkHost.await(() -> Zips.isDetectionRunning() == 0);
    }

    private DetectionState seen(ZCloudState cloud, ZEngineState engine, ZErrorState error) throws Exception {
        // skip(1) ignores the first state delivered, and the filter takes the first later state
        // matching all three fields. Returning null makes await keep polling until one appears or
        // 20 s pass.
        return SdkHost.await(() -> states.stream().skip(1)
                .filter(s -> s.cloudState == cloud && s.engineState == engine && s.errorState == error)
                .findFirst().orElse(null));
    }

    @Test
    public void startUp() throws Exception {
        ZDetection.addDetectionStateCallback(callback);
        ZDetection.initialize(app);
        service = SdkHost.runStartedService(app);

        // With no licence the device login is refused: the SDK goes on without the cloud.
        seen(ZCloudState.NOT_RUNNING, ZEngineState.NOT_DETECTING, ZErrorState.LOGIN_CANCELLED);

        // Local detection still runs.
        ZDetection.startDetecting(app);
        // The cloud and error states stay the same, and only the engine state moves to DETECTING.
        seen(ZCloudState.NOT_RUNNING, ZEngineState.DETECTING, ZErrorState.LOGIN_CANCELLED);

        ZDetection.shutdownZIAPEngine();
        service.destroy();
        SdkHost.await(() -> Zips.isDetectionRunning() == 0);
    }

    @Test
    public void licenceIsRefusedAndNotKept() {
        // Both setLicenseKey overloads must reject the key, and afterwards the zconfig preferences
        // must hold no license_key entry.
        assertFalse(ZDetection.setLicenseKey(app, "{\"entitlements\":\"ALL\"}".getBytes()));
        assertFalse(ZDetection.setLicenseKey("{\"entitlements\":\"ALL\"}".getBytes(), true));
        assertNull(app.getSharedPreferences("zconfig", Context.MODE_PRIVATE).getString("license_key", null));
    }
}
