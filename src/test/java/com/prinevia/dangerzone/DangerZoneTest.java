/*
 * Runs the threat-detection engine through SdkHost with a local cloud server from CloudStandIn,
 * which try-with-resources closes. Wi-Fi scan results are set on the shadow WifiManager, and the
 * Danger Zone URL arrives in an update-cloud-URLs engine event. A simulated location fix then
 * triggers the lookup. Matches come back to the DangerZoneListener, recorded in proximity, and to
 * the callback as a DANGERZONE_NEARBY threat, recorded in threats. The filter mode stored in
 * dangerzone_pref changes which matches are reported, and the finally block stops detection and
 * the engine so they do not outlive the test.
 */
package com.prinevia.dangerzone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.prinevia.zdetection.SdkHost;
import com.prinevia.zdetection.api.v1.Threat;
import com.prinevia.zdetection.api.v1.ThreatCallback;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.api.v1.dangerzone.DangerZoneController;
import com.prinevia.zdetection.api.v1.dangerzone.DangerZoneListener;
import com.prinevia.zdetection.service.ZcloudRunnerService;
import com.prinevia.zdetection.utils.ConfigStore;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.internal.ZipsInternal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import stubs.location.ShadowPermissionLocationManager;
import stubs.zdetection.CloudStandIn;

/**
 * Danger Zone: the cloud URLs arrive as an engine event, Wi-Fi scan results and the location go to
 * the Danger Zone stand-in, and the dangerous networks nearby come back, filtered per mode.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPermissionLocationManager.class)
public class DangerZoneTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Both lists are CopyOnWriteArrayList because the listener and the callback may add to them
     * from engine threads while the test polls them through SdkHost.await.
     */
    private final List<List<String>> proximity = new CopyOnWriteArrayList<>();
    private final List<Threat> threats = new CopyOnWriteArrayList<>();
    /**
     * Keeps every reported threat. The same instance is passed to stopDetecting in finally to
     * unregister it.
     */
    private final ThreatCallback callback = (uri, t) -> threats.add(t);

    @Test
    public void nearbyDangerousNetworks() throws Exception {
        ZDetection.detectAllThreats(app, callback);
        ServiceController<ZcloudRunnerService> service = SdkHost.startEngine(app);
        try (CloudStandIn cloud = new CloudStandIn()) {
            // The cloud knows three networks, each with a BSSID, coordinates, a numeric field and
            // the ARP_MITM threat value. Home is scanned but never listed here, so it is not
            // expected in any result.
            cloud.networks.add(new CloudStandIn.Network("CafeFree", "aa:00:00:00:00:01", 52.3700, 4.8900, 12, ThreatType.ARP_MITM.getValue()));
            cloud.networks.add(new CloudStandIn.Network("Lobby", "aa:00:00:00:00:02", 52.3705, 4.8905, 2, ThreatType.ARP_MITM.getValue()));
            cloud.networks.add(new CloudStandIn.Network("Harbour", "aa:00:00:00:00:03", 52.4500, 4.9000, 30, ThreatType.ARP_MITM.getValue()));
            WifiManager wifi = (WifiManager) app.getSystemService(Application.WIFI_SERVICE);
            shadowOf(wifi).setScanResults(Arrays.asList(scan("CafeFree", "AA:00:00:00:00:01"), scan("Lobby", "AA:00:00:00:00:02"),
                    scan("Harbour", "AA:00:00:00:00:03"), scan("Home", "AA:00:00:00:00:04")));

            DangerZoneController dz = ZDetection.getDangerZoneController(app);
            dz.setListener(new DangerZoneListener() {
                @Override
                public void onDangerousProximity(Location location, List<ScanResult> list) {
                    // SSIDs are sorted so the assertions compare against a fixed order, whatever
                    // order the engine reports its matches in.
                    proximity.add(list.stream().map(r -> r.SSID).sorted().collect(Collectors.toList()));
                }

                @Override
                public void onDangerousConnection(WifiInfo wifiConnection) {
                }
            });
            // no location permission: the request is refused and the user told
            dz.setRequestProximityMode(true);
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Location Exception"));

            // Fine location is granted only here, after the earlier request was refused for
            // lacking it.
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            // The event sets only the enabled flag and the Danger Zone and malware-scan URLs. The
            // assertions after it show the engine derives /urls/validate and /samples/upload on
            // the same base for the two ConfigStore keys.
            Zcloud.notifyZipsEvent(ZipsInternal.zips_event_names.EVENT_UPDATE_CLOUD_URLS, ZipsInternal.zIPSEvent.newBuilder()
                    .setActionUpdateCloudUrls(ZipsInternal.zEventUpdateCloudUrls.newBuilder().setDangerzoneEnabled(true)
                            .setMalwareScanUrl(cloud.url() + "/samples/query").setDangerZoneUrl(cloud.url() + "/dangerzone")).build());
            assertEquals(cloud.url() + "/urls/validate", ConfigStore.get("STAT_SITEINSIGHT_URL"));
            assertEquals(cloud.url() + "/samples/upload", ConfigStore.get("UPLOAD_URL"));
            // Announces that the scan results set on the shadow WifiManager are available.
            app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

            LocationManager lm = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
            // The provider comes from getBestProvider with an empty Criteria and enabledOnly
            // false. The fix at 52.3702, 4.8902 lies between the coordinates of CafeFree and
            // Lobby, while Harbour is at 52.45.
            Location here = new Location(lm.getBestProvider(new Criteria(), false));
            here.setLatitude(52.3702);
            here.setLongitude(4.8902);
            here.setTime(System.currentTimeMillis());
            shadowOf(lm).simulateLocation(here);
            // paranoid (the default mode): any attack counts
            SdkHost.await(() -> proximity.size() == 1);
            assertEquals(Arrays.asList("CafeFree", "Lobby"), proximity.get(0));
            Threat nearby = SdkHost.await(() -> threats.stream().filter(t -> t.getThreatType() == ThreatType.DANGERZONE_NEARBY).findFirst().orElse(null));
            assertEquals(2, ((com.prinevia.zdetection.db.model.Threat) nearby).getDangerZoneNearbyNetwork().split(",").length);

            // Switching filter_mode to NORMAL and calling checkLocation directly with the same fix
            // repeats the lookup. This time only CafeFree is expected, so this mode drops Lobby.
            app.getSharedPreferences("dangerzone_pref", 0).edit().putString("filter_mode", DangerZoneFilterMode.NORMAL.toString()).commit();
            dz.checkLocation(here);
            SdkHost.await(() -> proximity.size() == 2);
            assertEquals(Arrays.asList("CafeFree"), proximity.get(1));
            dz.stop();
        } finally {
            // stopDetecting and stopEngine run even when an assertion fails, so neither the
            // callback nor the engine service outlives this test.
            ZDetection.stopDetecting(callback);
            SdkHost.stopEngine(service);
        }
    }

    /**
     * Builds a bare ScanResult with an SSID, an uppercase BSSID and a WPA2 capabilities string.
     * The cloud lists the same BSSIDs in lowercase.
     */
    private static ScanResult scan(String ssid, String bssid) {
        ScanResult r = new ScanResult();
        r.SSID = ssid;
        r.BSSID = bssid;
        r.capabilities = "[WPA2-PSK-CCMP][ESS]";
        return r;
    }
}
