/*
 * Registers six threat callbacks with different filters before the engine starts, then feeds
 * ZDetectionTester simulations and raw engine events through the engine. It checks which callbacks
 * receive which threats, with their severity, addresses and text. Each Seen callback keeps every
 * threat it receives in arrival order. types() narrows them to the types in SENT, so threats from
 * the device's own checks do not upset the comparisons. The teardown unregisters all six callbacks
 * and then stops the engine.
 */
package com.prinevia.zdetection.api.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.prinevia.zdetection.SdkHost;
import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.service.ZcloudRunnerService;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.zcloud.ZipsZcloud;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * Threats from the engine reach the threat callbacks whose filter they match: the simulations of
 * ZDetectionTester go through the engine stand-in and come back as threats.
 */
@RunWith(RobolectricTestRunner.class)
public class ZDetectionThreatsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Seen all = new Seen(), critical = new Seen(), device = new Seen(), maliciousApp = new Seen(), network = new Seen(), ssl = new Seen();
    private ServiceController<ZcloudRunnerService> service;
    /**
     * types() keeps only these seven types, and any other arriving type is left out of the
     * comparisons. The first five follow the order the first test fires its simulations in.
     */
    private static final List<ThreatType> SENT = Arrays.asList(ThreatType.TEST_THREAT_ROGUE_SSL, ThreatType.TEST_THREAT_ROGUE_NETWORK,
            ThreatType.TEST_THREAT_DEVICE_COMPROMISED, ThreatType.TEST_THREAT_MALICIOUS_APP, ThreatType.ARP_SCAN, ThreatType.ARP_MITM,
            ThreatType.ABNORMAL_PROCESS_ACTIVITY);

    private static class Seen implements ThreatCallback {
        /**
         * A CopyOnWriteArrayList lets the SDK add threats while the test thread reads them through
         * types() and size().
         */
        final List<com.prinevia.zdetection.api.v1.Threat> threats = new CopyOnWriteArrayList<>();

        @Override
        public void onThreat(android.net.Uri uri, com.prinevia.zdetection.api.v1.Threat threat) {
            threats.add(threat);
        }

        com.prinevia.zdetection.api.v1.Threat get(int i) {
            return threats.get(i);
        }

        int size() {
            return threats.size();
        }

        /** The types seen, in order, less those of the device's own checks that run meanwhile. */
        List<ThreatType> types() {
            return threats.stream().map(com.prinevia.zdetection.api.v1.Threat::getThreatType).filter(SENT::contains).collect(Collectors.toList());
        }
    }

    @Before
    public void detect() throws Exception {
        ZDetection.detectAllThreats(app, all);
        ZDetection.detectCriticalThreats(app, critical);
        ZDetection.detectDeviceCompromised(app, device);
        ZDetection.detectMaliciousApp(app, maliciousApp);
        ZDetection.detectRogueNetwork(app, network);
        ZDetection.detectRogueSSLCert(app, ssl);
        // The engine starts only after all six registrations, so every callback is in place before
        // any threat can arrive.
        service = SdkHost.startEngine(app);
    }

    @After
    public void stop() throws Exception {
        for (Seen s : Arrays.asList(all, critical, device, maliciousApp, network, ssl)) {
            ZDetection.stopDetecting(s);
        }
        SdkHost.stopEngine(service);
    }

    @Test
    public void simulationsReachTheMatchingCallbacks() throws Exception {
        ZDetectionTester tester = ZDetection.createZDetectionTester();
        tester.testRogueSSL();
        tester.testRogueNetwork();
        tester.testDeviceCompromised();
        tester.testMaliciousApp();
        tester.testARPScanThreat(null);
        // Waits for five sent types in all. The list check after it also shows they arrived in the
        // order they were simulated.
        SdkHost.await(() -> all.types().size() == 5);

        assertEquals(SENT.subList(0, 5), all.types());
        assertEquals(SENT.subList(0, 4), critical.types()); // ARP_SCAN is LOW
        assertEquals(ThreatSeverity.LOW, all.threats.stream().filter(t -> t.getThreatType() == ThreatType.ARP_SCAN).findFirst().get().getThreatSeverity());
        assertEquals(Arrays.asList(ThreatType.TEST_THREAT_ROGUE_SSL), ssl.types());
        assertEquals(Arrays.asList(ThreatType.TEST_THREAT_ROGUE_NETWORK), network.types());
        assertEquals(Arrays.asList(ThreatType.TEST_THREAT_DEVICE_COMPROMISED), device.types());
        assertEquals(Arrays.asList(ThreatType.TEST_THREAT_MALICIOUS_APP), maliciousApp.types());
        assertEquals("Test Threat Rogue Ssl", ssl.get(0).getHumanThreatName());
        assertTrue(ssl.get(0).getHumanThreatSummary().toString().startsWith("A forged certificate was presented for"));
    }

    @Test
    public void simulatedAttackCarriesItsAddressesAndStopDetectingStopsACallback() throws Exception {
        // The arguments give the attacker's IP and MAC, then the gateway's. The checks below
        // expect the fourth argument as the gateway MAC and the first IP in the summary.
        ZDetection.createZDetectionTester().testARPMITMThreat(new ZSimulatedAttack("10.0.0.66", "aa:bb:cc:00:00:66", "10.0.0.1", "aa:bb:cc:00:00:01"));
        SdkHost.await(() -> network.size() == 1);
        // The cast to the db model Threat gives access to getGatewayMAC and getAlertText.
        Threat arp = (Threat) network.get(0);
        assertEquals(ThreatType.ARP_MITM, arp.getThreatType());
        assertEquals(ThreatSeverity.CRITICAL, arp.getThreatSeverity());
        assertEquals("aa:bb:cc:00:00:01", arp.getGatewayMAC());
        assertEquals("Man-in-the-middle attack", arp.getAlertText().toString());
        assertTrue(arp.getHumanThreatSummary().toString().startsWith("The device 10.0.0.66 intercepts traffic"));

        ZDetection.stopDetecting(network);
        ZDetection.createZDetectionTester().testRogueNetwork();
        // all now holds ARP_MITM and the rogue-network threat, so two types means the second
        // simulation was delivered. network still has one threat because it was unregistered
        // first.
        SdkHost.await(() -> all.types().size() == 2);
        assertEquals(1, network.size());

        // a callback may stop itself from its handler; the callbacks after it still hear the threat
        Seen later = new Seen();
        ZDetection.detectAllThreats(app, new ThreatCallback() {
            @Override
            public void onThreat(android.net.Uri uri, com.prinevia.zdetection.api.v1.Threat threat) {
                ZDetection.stopDetecting(this);
            }
        });
        ZDetection.detectAllThreats(app, later);
        // The finally unregisters later even if the wait times out, so it hears nothing in other
        // tests. The self-removing callback needs no cleanup once it has fired.
        try {
            ZDetection.createZDetectionTester().testRogueSSL();
            SdkHost.await(() -> later.types().contains(ThreatType.TEST_THREAT_ROGUE_SSL));
        } finally {
            ZDetection.stopDetecting(later);
        }
    }

    @Test
    public void unknownThreatTypes() throws Exception {
        try {
            // a type the SDK names but the engine has no number for
            ZDetection.createZDetectionTester().testThreatWithThreatType(ThreatType.APP_COMPROMISED);
            // Reached only if the tester accepts APP_COMPROMISED instead of throwing
            // IllegalArgumentException.
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // engine threats without a type, or of a type the SDK lacks, are dropped; the next one still comes through
        Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, ZipsZcloud.zIPSEvent.newBuilder()
                .setThreatDetected(ZipsZcloud.zEventThreatDetected.newBuilder().setIp("10.0.0.5")).build());
        Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, ZipsZcloud.zIPSEvent.newBuilder()
                .setThreatDetected(ZipsZcloud.zEventThreatDetected.newBuilder().setType(ZipsZcloud.threat_type.ISO3)).build());
        ZDetection.createZDetectionTester().testMaliciousApp();
        SdkHost.await(() -> all.types().contains(ThreatType.TEST_THREAT_MALICIOUS_APP));
        assertEquals(Arrays.asList(ThreatType.TEST_THREAT_MALICIOUS_APP), all.types());
        // types() would filter out a threat with a null type, so this checks all.threats directly.
        assertTrue(all.threats.stream().allMatch(t -> t.getThreatType() != null));
    }
}
