/*
 * Checks the re-activation screen on a device laid out the older way: a key under the platform
 * alias "legado" and its .pfx, protected by the app password, in the app folder. After the
 * screen's first button is clicked and the app password given, the test waits for the "fim..."
 * toast and the REACTIVE_CERTIFICATE flag, then checks that the alias is gone, UPDATE_REPOSITORY
 * reads "S", the holder has one registered device, and a backup named by the certificate
 * fingerprint opens with the hashed app password and holds the same certificate.
 */
package br.com.selranix.mobileid;

import static br.com.selranix.mobileid.TestDevice.APP_PW;
import static br.com.selranix.mobileid.TestDevice.app;
import static br.com.selranix.mobileid.TestDevice.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.ViewGroup;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import br.com.selranix.mobileid.utils.SecurityPassword;
import br.com.selranix.mobileidframework.utils.CertificateTool;

/** ReActiveCertificates moves the old repository, re-registers, re-saves the folder's .pfx files. */
@RunWith(RobolectricTestRunner.class)
public class ReActivateCertificatesTest {

    @Rule
    public final TestDevice.StandIn standIn = new TestDevice.StandIn(APP_PW);

    /**
     * Loads a PKCS12 file with the given password; used for the legacy file and for the backup.
     */
    private static KeyStore open(File file, char[] password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            ks.load(in, password);
        }
        return ks;
    }

    @Test
    public void movesReRegistersAndReSaves() throws Exception {
        // What an older version left: the key in the platform keystore, its .pfx (app password) in the folder.
        File folderPfx = new File(TestDevice.selranixFolder(), "Maria Titular.pfx");
        // Protected with APP_PW, not FILE_PW, because the legacy file is expected to open with the
        // app password.
        Files.write(folderPfx.toPath(), standIn.server.issuePkcs12("Maria Titular", "12345678909", "cpf", "titular@example.com", APP_PW));
        KeyStore pfx = open(folderPfx, APP_PW);
        // The issued file holds one entry, read through its first alias.
        String alias = pfx.aliases().nextElement();
        KeyStore platform = KeyStore.getInstance("AndroidKeyStore");
        // AndroidKeyStore is loaded with no stream before any entry is set.
        platform.load(null);
        // Copies the key and chain under "legado" with no entry password; the screen is expected
        // to remove it, checked below.
        platform.setKeyEntry("legado", pfx.getKey(alias, APP_PW), null, pfx.getCertificateChain(alias));

        // setup() runs the activity up to resume; the first child of the content view's root is
        // clicked as the start button.
        ReActiveCertificates screen = Robolectric.buildActivity(ReActiveCertificates.class).setup().get();
        ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0).performClick();
        TestDevice.answerPassword(APP_PW);
        // Waiting on the toast and the flag together means the assertions run only once the flag
        // has been written.
        waitFor(() -> "fim...".equals(ShadowToast.getTextOfLatestToast())
                && "S".equals(app().getSharedPreferences(ReActiveCertificates.REACTIVE_CERTIFICATE, 0).getString(ReActiveCertificates.REACTIVE_CERTIFICATE, null)));

        assertFalse(platform.containsAlias("legado"));
        assertEquals("S", app().getSharedPreferences(ReActiveCertificates.UPDATE_REPOSITORY, 0).getString(ReActiveCertificates.UPDATE_REPOSITORY, null));
        assertEquals(1, standIn.server.devicesOf("12345678909").size());
        X509Certificate cert = (X509Certificate) pfx.getCertificate(alias);
        File backup = new File(app().getFilesDir(), CertificateTool.getFingerPrint(cert) + ".pfx");
        // The backup opens with generateStrongPasswordHash(APP_PW), not with the plain app
        // password.
        KeyStore saved = open(backup, SecurityPassword.generateStrongPasswordHash(APP_PW));
        assertEquals(cert, saved.getCertificate(saved.aliases().nextElement()));
    }
}
