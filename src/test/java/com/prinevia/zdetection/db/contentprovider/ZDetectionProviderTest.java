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
import com.prinevia.zdetection.SdkHost;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.ZDetection;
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
        assertEquals(1, resolver.update(Uri.withAppendedPath(ZDetectionProvider.getContentUriSettings(app), "detection_engine_state"), off, null, null));
        ContentValues wifi = new ContentValues();
        wifi.put("bssid", "AA:BB:CC:DD:EE:FF");
        resolver.insert(ZDetectionProvider.getContentUriWhitelistWifi(app), wifi);

        // The engine gets the settings and whitelists.
        File command = new File(app.getFilesDir(), "zcloud_command.bin");
        zEventSendApplicationSettings sent = SdkHost.await(() -> {
            zEventSendApplicationSettings s = command.exists() ? ZCloudProto.ZCloudCommand.parseFrom(Files.readAllBytes(command.toPath()))
                    .getZipsInternalCommand().getResponseContentProviderSettings().getLocalSettings() : null;
            return s != null && s.getBssidWhitelistList().contains("AA:BB:CC:DD:EE:FF") ? s : null;
        });
        assertEquals(zEventSendApplicationSettings.engine_state.ENGINE_STOPPED, sent.getDetectionEngineState());
        assertEquals(zEventSendApplicationSettings.engine_modification_source.MODIFIED_FROM_LOCAL, sent.getDetectionModifiedFrom());

        // A threat of a hidden type stays hidden.
        insertThreat(ThreatType.ARP_MITM, "u-1");
        insertThreat(ThreatType.SYN_SCAN, "u-2");
        try (Cursor threats = resolver.query(ZDetectionProvider.getContentUriThreats(app), null, null, null, null)) {
            assertEquals(1, threats.getCount());
            threats.moveToFirst();
            assertEquals("u-1", threats.getString(threats.getColumnIndex("threatUUID")));
        }

        assertEquals(1, resolver.delete(Uri.withAppendedPath(ZDetectionProvider.getContentUriWhitelistWifi(app), "AA:BB:CC:DD:EE:FF"), null, null));
        assertEquals(2, resolver.delete(ZDetectionProvider.getContentUriThreats(app), null, null));
    }

    @Test(expected = RuntimeException.class)
    public void unknownUriIsRefused() {
        resolver.query(Uri.withAppendedPath(ZDetectionProvider.getContentUri(app), "passwords"), null, null, null, null);
    }

    @Test(expected = SecurityException.class)
    public void callerWithoutAccessIsRefused() {
        ShadowBinder.setCallingUid(Process.myUid() + 1);
        resolver.query(ZDetectionProvider.getContentUriSettings(app), null, null, null, null);
    }
}
