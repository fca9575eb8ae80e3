/*
 * Exercises the SDK's content provider through the ContentResolver, with the SDK initialized
 * before and shut down after each test. It covers settings and Wi-Fi whitelist changes, the
 * settings command the engine then receives in zcloud_command.bin, and severities that hide stored
 * threats. It also covers the reset of a stored setting that fails to map, and the refusal of an
 * unknown URI and of a foreign uid. insertThreat stores a row with the type's value and a UUID,
 * and visibleThreats lists the UUIDs a query returns, in cursor order.
 */
package com.prinevia.zdetection.db.contentprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Process;

import com.prinevia.zcloud.proto.ZCloudProto;
import com.prinevia.zdetection.TRMHelper;
import com.prinevia.zdetection.SdkHost;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.db.ThreatLogHelper;
import com.prinevia.zips.zcloud.ZipsZcloud;
import com.prinevia.zips.zcloud.ZipsZcloud.zEventSendApplicationSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ZDetectionProviderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    @Before
    public void initialize() {
        ZDetection.initialize(app);
    }

    @After
    public void shutDown() {
        ZDetection.shutdownZIAPEngine();
    }

    private Uri insertThreat(ThreatType type, String uuid) {
        ContentValues threat = new ContentValues();
        threat.put("threatUUID", uuid);
        threat.put("threatInternalId", type.getValue());
        threat.put("threatTime", System.currentTimeMillis());
        threat.put("threatForensicJSON", "{\"ssid\":\"cafe\"}");
        return resolver.insert(ZDetectionProvider.getContentUriThreats(app), threat);
    }

    @Test
    public void settingsWhitelistsAndThreats() throws Exception {
        ContentValues off = new ContentValues();
        off.put("value", zEventSendApplicationSettings.engine_state.ENGINE_STOPPED.getNumber());
        // Writing one setting through its item URI under the settings URI reports exactly one
        // changed row.
        assertEquals(1, resolver.update(Uri.withAppendedPath(ZDetectionProvider.getContentUriSettings(app), "detection_engine_state"), off, null, null));
        ContentValues wifi = new ContentValues();
        wifi.put("bssid", "AA:BB:CC:DD:EE:FF");
        resolver.insert(ZDetectionProvider.getContentUriWhitelistWifi(app), wifi);
        wifi.put("bssid", "AA:BB:CC:DD:EE:01");
        resolver.insert(ZDetectionProvider.getContentUriWhitelistWifi(app), wifi);
        // an item URI changes only its own row
        wifi.put("bssid", "AA:BB:CC:DD:EE:02");
        // The item URI names the BSSID being replaced, EE:01, and the new value EE:02 takes its
        // place while EE:FF stays untouched.
        assertEquals(1, resolver.update(Uri.withAppendedPath(ZDetectionProvider.getContentUriWhitelistWifi(app), "AA:BB:CC:DD:EE:01"), wifi, null, null));

        // The engine gets the settings and whitelists.
        File command = new File(app.getFilesDir(), "zcloud_command.bin");
        // The command file may be written more than once, so the probe parses it on every poll. It
        // returns null, and await keeps polling, until the sent whitelist already shows the
        // update.
        zEventSendApplicationSettings sent = SdkHost.await(() -> {
            zEventSendApplicationSettings s = command.exists() ? ZCloudProto.ZCloudCommand.parseFrom(Files.readAllBytes(command.toPath()))
                    .getZipsInternalCommand().getResponseContentProviderSettings().getLocalSettings() : null;
            return s != null && s.getBssidWhitelistList().contains("AA:BB:CC:DD:EE:02") ? s : null;
        });
        // EE:FF stays first and EE:02 holds the second place that EE:01 had.
        assertEquals(Arrays.asList("AA:BB:CC:DD:EE:FF", "AA:BB:CC:DD:EE:02"), sent.getBssidWhitelistList());
        assertEquals(zEventSendApplicationSettings.engine_state.ENGINE_STOPPED, sent.getDetectionEngineState());
        assertEquals(zEventSendApplicationSettings.engine_modification_source.MODIFIED_FROM_LOCAL, sent.getDetectionModifiedFrom());

        // A threat of a hidden type stays hidden.
        insertThreat(ThreatType.ARP_MITM, "u-1");
        insertThreat(ThreatType.SYN_SCAN, "u-2");
        try (Cursor threats = resolver.query(ZDetectionProvider.getContentUriThreats(app), null, null, null, null)) {
            // Of the two rows inserted, only the ARP_MITM row is returned, and the SYN_SCAN row is
            // hidden under the severities in force.
            assertEquals(1, threats.getCount());
            threats.moveToFirst();
            assertEquals("u-1", threats.getString(threats.getColumnIndex("threatUUID")));
        }

        assertEquals(1, resolver.delete(Uri.withAppendedPath(ZDetectionProvider.getContentUriWhitelistWifi(app), "AA:BB:CC:DD:EE:FF"), null, null));
        // The unfiltered delete removes both threat rows, the hidden one included, so hiding
        // applies to queries and not to deletes.
        assertEquals(2, resolver.delete(ZDetectionProvider.getContentUriThreats(app), null, null));
    }

    @Test
    public void severityUpdateChangesWhatIsHidden() {
        insertThreat(ThreatType.ARP_SCAN, "u-3");
        insertThreat(ThreatType.SYN_SCAN, "u-4");
        // With the starting severities ARP_SCAN is visible and SYN_SCAN hidden. The update swaps
        // them, so the same two rows give the opposite result.
        assertEquals(Arrays.asList("u-3"), visibleThreats());
        TRMHelper.INSTANCE.updateTRM(severities(ZipsZcloud.zEventSendApplicationSettings.event_severity.SEVERITY_HIDDEN,
                ZipsZcloud.zEventSendApplicationSettings.event_severity.SEVERITY_LOW));
        try {
            assertEquals(Arrays.asList("u-4"), visibleThreats());
        } finally {
            TRMHelper.INSTANCE.updateTRM(severities(ZipsZcloud.zEventSendApplicationSettings.event_severity.SEVERITY_LOW,
                    ZipsZcloud.zEventSendApplicationSettings.event_severity.SEVERITY_HIDDEN));
        }
    }

    private static ZipsZcloud.TRMUpdate severities(ZipsZcloud.zEventSendApplicationSettings.event_severity arpScan,
                                                   ZipsZcloud.zEventSendApplicationSettings.event_severity synScan) {
        return ZipsZcloud.TRMUpdate.newBuilder()
                .addThreatSeverity(ZipsZcloud.ThreatSeverity.newBuilder().setThreat(ZipsZcloud.threat_type.ARP_SCAN).setSeverity(arpScan))
                .addThreatSeverity(ZipsZcloud.ThreatSeverity.newBuilder().setThreat(ZipsZcloud.threat_type.SYN_SCAN).setSeverity(synScan))
                .build();
    }

    private List<String> visibleThreats() {
        List<String> uuids = new ArrayList<>();
        try (Cursor threats = resolver.query(ZDetectionProvider.getContentUriThreats(app), null, null, null, null)) {
            while (threats.moveToNext()) {
                uuids.add(threats.getString(threats.getColumnIndex("threatUUID")));
            }
        }
        return uuids;
    }

    @Test
    public void storedSettingThatFailsToMapIsReset() {
        // The row is changed straight in the database, bypassing the provider, so the stored 99
        // reaches the provider only through the internal-update insert below.
        new ThreatLogHelper(app).getWritableDatabase().execSQL("UPDATE ZConfig SET value = 99 WHERE key = 'local_event_detail'");
        resolver.insert(ZDetectionProvider.getContentUriSettingsUpdateInternal(app), new ContentValues());
        try (Cursor setting = resolver.query(Uri.withAppendedPath(ZDetectionProvider.getContentUriSettings(app), "local_event_detail"), null, null, null, null)) {
            setting.moveToFirst();
            // After the internal settings update, the stored 99 has been replaced by 2.
            assertEquals(2, setting.getInt(setting.getColumnIndex("value")));
        }
    }

    @Test(expected = RuntimeException.class)
    public void unknownUriIsRefused() {
        resolver.query(Uri.withAppendedPath(ZDetectionProvider.getContentUri(app), "passwords"), null, null, null, null);
    }

    @Test(expected = SecurityException.class)
    public void callerWithoutAccessIsRefused() {
        // Robolectric reports the next binder caller as a uid one above this process's own, and
        // the provider refuses the query with a SecurityException.
        ShadowBinder.setCallingUid(Process.myUid() + 1);
        resolver.query(ZDetectionProvider.getContentUriSettings(app), null, null, null, null);
    }
}
