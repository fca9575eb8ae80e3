/*
 * Checks under Robolectric that the package manager resolves each SDK handler. These are the
 * runner service, the VPN service guarded by the bind-VPN permission, the content provider by its
 * authority, and a receiver for package-removed broadcasts. It then checks that initializing the
 * SDK and running the service it started leaves at least one row readable from the settings URI.
 */
package com.prinevia.zdetection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.db.contentprovider.ZDetectionProvider;
import com.prinevia.zdetection.service.ZVpnService;
import com.prinevia.zdetection.service.ZcloudRunnerService;
import com.prinevia.zdetection.vulntests.PackageAddedReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

/**
 * The SDK's four handlers are declared in the app's manifest and start.
 */
@RunWith(RobolectricTestRunner.class)
public class HandlersTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void declaredAndStarting() throws Exception {
        PackageManager pm = app.getPackageManager();
        assertNotNull(pm.getServiceInfo(new ComponentName(app, ZcloudRunnerService.class), 0));
        assertEquals(Manifest.permission.BIND_VPN_SERVICE, pm.getServiceInfo(new ComponentName(app, ZVpnService.class), 0).permission);
        assertEquals(ZDetectionProvider.class.getName(), pm.resolveContentProvider(ZDetectionProvider.getAuthority(app), 0).name);
        Intent removed = new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.gone"));
        List<ResolveInfo> receivers = pm.queryBroadcastReceivers(removed, 0);
        // Only the first resolved receiver is checked, so this holds only while
        // PackageAddedReceiver comes first among receivers matching ACTION_PACKAGE_REMOVED with a
        // package: URI.
        assertEquals(PackageAddedReceiver.class.getName(), receivers.get(0).activityInfo.name);

        ZDetection.initialize(app);
        // runStartedService must follow initialize, because it takes the next started-service
        // intent and asserts that it targets ZcloudRunnerService.
        ServiceController<ZcloudRunnerService> runner = SdkHost.runStartedService(app);
        assertTrue(app.getContentResolver().query(ZDetectionProvider.getContentUriSettings(app), null, null, null, null).getCount() > 0);
        // The engine is shut down before the service controller is destroyed, the same order
        // SdkHost.stopEngine uses.
        ZDetection.shutdownZIAPEngine();
        runner.destroy();
    }
}
