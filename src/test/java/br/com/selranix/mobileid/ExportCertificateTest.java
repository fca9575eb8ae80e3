/*
 * Imports a PFX, then exports it through settings item 2 under a new password. The exported file
 * is opened as PKCS12 and its certificate and private key encoding are compared with the
 * original's. The share chooser's stream URI must use the app's own authority and open under the
 * new password.
 */
package br.com.selranix.mobileid;

import static br.com.selranix.mobileid.TestDevice.APP_PW;
import static br.com.selranix.mobileid.TestDevice.FILE_PW;
import static br.com.selranix.mobileid.TestDevice.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import br.com.selranix.mobileid.settings.CertificateExport;

/** Configuracoes item 2 exports a certificate to the Selranix folder and shares it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FileImageDecoderShadow.class)
public class ExportCertificateTest {

    /**
     * Runs a test identity server for each test, with APP_PW as the app password.
     */
    @Rule
    public final TestDevice.StandIn standIn = new TestDevice.StandIn(APP_PW);

    /**
     * Loads the PKCS12 store and closes the stream, whether the load succeeds or throws.
     */
    private static KeyStore open(InputStream in, char[] password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream stream = in) {
            ks.load(stream, password);
        }
        return ks;
    }

    @Test
    public void writesThePfxUnderTheNewPasswordAndSharesIt() throws Exception {
        // The original file is protected with FILE_PW. It is imported under APP_PW, so the export
        // must re-encrypt the key.
        File original = TestDevice.pfx(standIn.server, app().getCacheDir(), "Maria Titular");
        TestDevice.importCertificate(original, APP_PW);

        Intent intent = TestDevice.tapSetting(HomeScreenTest.launch(), 2);
        CertificateExport screen = Robolectric.buildActivity(CertificateExport.class, intent).setup().get();
        TestDevice.tapRow(screen.findViewById(android.R.id.list), 0);
        // The two prompts come in order: first the app password that unlocks the key, then the
        // password for the exported file.
        TestDevice.answerPassword(APP_PW);
        TestDevice.answerPassword("nova-senha".toCharArray());

        File exported = new File(TestDevice.selranixFolder(), "Maria_Titular_12345678909.pfx");
        KeyStore copy = open(new FileInputStream(exported), "nova-senha".toCharArray());
        KeyStore source = open(new FileInputStream(original), FILE_PW);
        // Each store is expected to hold one entry, so the first alias of each is compared.
        String alias = copy.aliases().nextElement(), sourceAlias = source.aliases().nextElement();
        assertEquals(source.getCertificate(sourceAlias), copy.getCertificate(alias));
        // The key bytes are compared, because the source and copy are loaded from two different
        // files under different passwords.
        assertArrayEquals(source.getKey(sourceAlias, FILE_PW).getEncoded(), copy.getKey(alias, "nova-senha".toCharArray()).getEncoded());

        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The shared file sits inside the chooser's EXTRA_INTENT as its EXTRA_STREAM.
        Uri shared = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(app().getPackageName(), shared.getAuthority());
        // A wrong password or an unreadable stream makes load throw, so this line checks that the
        // app's provider serves the real export.
        open(app().getContentResolver().openInputStream(shared), "nova-senha".toCharArray());
    }
}
