package br.com.selranix.mobileid;

import static br.com.selranix.mobileid.TestDevice.APP_PW;
import static br.com.selranix.mobileid.TestDevice.app;
import static br.com.selranix.mobileid.TestDevice.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import br.com.selranix.mobileid.settings.CertificateActivity;
import br.com.selranix.mobileidframework.keystore.KeyStoreServiceFactory;

/** Configuracoes item 1 removes a certificate from the device and the standIn.server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FileImageDecoderShadow.class)
public class RemoveCertificateTest {

    @Rule
    public final TestDevice.StandIn standIn = new TestDevice.StandIn(APP_PW);

    /**
     * The backups are the .pfx files directly in the app's files directory.
     */
    private static File[] backups() {
        return app().getFilesDir().listFiles((dir, name) -> name.endsWith(".pfx"));
    }

    @Test
    public void removesTheCertificateItsRegistrationAndItsBackup() throws Exception {
        TestDevice.importCertificate(TestDevice.pfx(standIn.server, app().getCacheDir(), "Maria Titular"), APP_PW);
        // These preconditions make the zero counts below come from the removal and not from an
        // import that never happened.
        assertEquals(1, standIn.server.devicesOf("12345678909").size());
        assertEquals(1, backups().length);

        // The test builds CertificateActivity itself from the intent the home started.
        Intent intent = TestDevice.tapSetting(HomeScreenTest.launch(), 1);
        CertificateActivity screen = Robolectric.buildActivity(CertificateActivity.class, intent).setup().get();
        ListView list = screen.findViewById(android.R.id.list);
        // Row 0 is the only certificate; tapRow lays the list out first if it has no children yet.
        TestDevice.tapRow(list, 0);
        TestDevice.answerPassword(APP_PW);
        waitFor(() -> app().getString(R.string.cert_removed).equals(ShadowToast.getTextOfLatestToast()));

        assertEquals(0, list.getAdapter().getCount());
        assertTrue(standIn.server.devicesOf("12345678909").isEmpty());
        assertEquals(0, backups().length);
        // A new service with no password reads the device keystore afresh, not the screen's cached
        // list.
        assertTrue(new KeyStoreServiceFactory(app(), "YOUR_APP_ID").newInstanceOfDeviceKeyStoreService(null).getCertificates().isEmpty());
    }

    @Test
    public void emptyKeyStoreShowsCertNotFound() throws Exception {
        MainActivityTabbed2 home = HomeScreenTest.launch();
        // A null intent means entry 1 started no activity.
        assertNull(TestDevice.tapSetting(home, 1));
        assertEquals(app().getString(R.string.cert_notfound), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
