/*
 * Exercises the SDK's direct device checks and the vulnerability checks that turn setting changes
 * into threats. The engine is started through SdkHost and stopped after each test. The class's
 * callback records each reported ThreatType in a thread-safe list. stop() unregisters that
 * callback and then stops the engine, and stopEngine accepts a null service, so a test that never
 * started one still tears down. deviceChecks reads the debug, Stagefright, privacy-score and
 * emulator results straight from the API, while the second test drives the checks through
 * foreground events and counts each threat.
 */
package com.prinevia.zdetection.api.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.Settings;

import com.prinevia.zdetection.SdkHost;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.service.ZcloudRunnerService;
import com.prinevia.zdetection.utils.ZipsStatistics;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The device checks of the public API, and the vulnerability checks that report setting changes as
 * threats.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceChecksTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A CopyOnWriteArrayList, because the callback may add from SDK threads while the test thread
     * reads and counts.
     */
    private final List<ThreatType> seen = new CopyOnWriteArrayList<>();
    private final ThreatCallback callback = (uri, threat) -> seen.add(threat.getThreatType());
    private ServiceController<ZcloudRunnerService> service;

    @After
    public void stop() throws Exception {
        ZDetection.stopDetecting(callback);
        SdkHost.stopEngine(service);
    }

    @Test
    public void deviceChecks() throws Exception {
        service = SdkHost.startEngine(app);
        ZDetection.checkDeviceIntegrity(app);
        assertFalse(ZDetection.isDebugged(app));
        // ADB is switched on in both the Global and Secure tables, so isDebugged turning true is
        // shown whichever table it reads.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ADB_ENABLED, 1);
        assertTrue(ZDetection.isDebugged(app));
        assertFalse(ZDetection.isStagefrightVulnerable(app).results.containsValue(true));

        // The path names a file that is never written, and getPrivacyScore answers -1 for it.
        assertEquals(-1, ZDetection.getPrivacyScore(new File(app.getCacheDir(), "none.apk").getPath()));

        // an emulator: the checks that say so do nothing
        ShadowBuild.setHardware("goldfish");
        assertTrue(ZDetection.isEmulator(app));
        ZDetection.detectCriticalThreats(app, callback);
        ZDetection.createZDetectionTester().testDeviceCompromised();
        assertTrue(seen.isEmpty());
    }

    @Test
    public void vulnerabilityChecksReportChangesOnly() throws Exception {
        // The callback is registered before the engine starts, so threats raised during start-up
        // are recorded too.
        ZDetection.detectAllThreats(app, callback);
        service = SdkHost.startEngine(app);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1);
        ZipsStatistics.setStat("STAT_TRM_DOWNLOAD_DATE", 1L); // the checks run once a TRM was received
        ZDetectionInternal.applicationMovedToForeground();
        // Waits until both settings switched on above have been reported.
        SdkHost.await(() -> seen.contains(ThreatType.USB_DEBUGGING_ON) && seen.contains(ThreatType.DEVELOPER_OPTIONS_ON));

        ZDetectionInternal.applicationMovedToForeground(); // nothing changed
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 0);
        ZDetectionInternal.applicationMovedToForeground(); // mitigated: no threat
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        ZDetectionInternal.applicationMovedToForeground(); // on again
        // Four foreground events give two USB-debugging reports: the first event, and the one
        // after ADB came back on. The unchanged repeat and the mitigation add none, and developer
        // options, never changed after its first report, counts once.
        assertEquals(2, Collections.frequency(seen, ThreatType.USB_DEBUGGING_ON));
        assertEquals(1, Collections.frequency(seen, ThreatType.DEVELOPER_OPTIONS_ON));
    }
}
