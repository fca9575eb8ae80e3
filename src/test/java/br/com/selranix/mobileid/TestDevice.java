package br.com.selranix.mobileid;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Parcel;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

import br.com.selranix.mobileid.utils.Utils;
import br.com.selranix.mobileidframework.keystore.KeyStoreServiceFactory;
import br.com.selranix.mobileidframework.keystore.PasswordService;
import br.com.selranix.mobileidframework.services.BiConsumer;
import br.com.selranix.mobileidframework.services.CertisignerServices;
import br.com.selranix.mobileidframework.services.Consumer;
import br.com.selranix.mobileidframework.services.FileImportRequest;
import stubs.identity.IdentityServer;
import stubs.identity.StandInHarness;

/** Shared setup of the certificate tests: the stand-in, .pfx files, the app password, dialogs. */
final class TestDevice {

    static final char[] APP_PW = "4321".toCharArray();
    static final char[] FILE_PW = "senha-do-arquivo".toCharArray();

    private TestDevice() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the stand-in and points pref_server at it. */
    static IdentityServer server() throws Exception {
        IdentityServer server = StandInHarness.start();
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("pref_server", server.url()).commit();
        return server;
    }

    /** A .pfx of the stand-in's CA for a CPF holder, written in dir. */
    static File pfx(IdentityServer server, File dir, String name) throws Exception {
        return write(new File(dir, name + ".pfx"), server.issuePkcs12(name, "123.456.789-09", "cpf", "titular@example.com", FILE_PW));
    }

    /** A self-signed e-CPF .pfx that expired a year ago. */
    static File expiredPfx(File dir) throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair pair = kpg.generateKeyPair();
        X500Name subject = new X500Name("CN=Fulano Vencido:12345678909,OU=e-CPF A1,O=Teste,C=BR");
        long year = 365L * 86400000L, now = System.currentTimeMillis();
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(subject,
                BigInteger.valueOf(now), new Date(now - 2 * year), new Date(now - year), subject, pair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, FILE_PW);
        ks.setKeyEntry("vencido", pair.getPrivate(), FILE_PW, new Certificate[]{cert});
        File file = new File(dir, "vencido.pfx");
        try (FileOutputStream out = new FileOutputStream(file)) {
            ks.store(out, FILE_PW);
        }
        return file;
    }

    static File selranixFolder() {
        return new File(Utils.getSelranixFolder(app()));
    }

    private static File write(File file, byte[] data) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    static void setAppPassword() {
        new PasswordService(app(), "427120331911").setPassword(null, APP_PW.clone());
    }

    /** Imports the file with the framework's own import, answering its prompts, and waits for it. */
    static void importCertificate(File pfx) {
        AtomicReference<String> done = new AtomicReference<>();
        new CertisignerServices(app(), "YOUR_APP_ID").importarCertificado(pfx, new FileImportRequest() {
            public void requestFilePassword(BiConsumer<Boolean, char[]> result) {
                result.accept(true, FILE_PW.clone());
            }

            public void showCertificate(String commonName, Consumer<Boolean> command) {
                command.accept(true);
            }

            public void requestAppPassword(BiConsumer<Boolean, char[]> result) {
                result.accept(true, APP_PW.clone());
            }
        }, (ok, message) -> done.set(ok + ":" + message));
        waitFor(() -> done.get() != null);
        assertTrue(done.get(), done.get().startsWith("true"));
    }

    /**
     * Parcelled copies of the intents started from now on, as the system takes them: callers may
     * wipe an extra's array right after startActivity.
     */
    static List<Intent> sentIntents() {
        List<Intent> sent = new ArrayList<>();
        InstrumentationRegistry.getInstrumentation().addMonitor(new Instrumentation.ActivityMonitor() {
            @Override
            public Instrumentation.ActivityResult onStartActivity(Intent intent) {
                Parcel parcel = Parcel.obtain();
                intent.writeToParcel(parcel, 0);
                parcel.setDataPosition(0);
                sent.add(Intent.CREATOR.createFromParcel(parcel));
                parcel.recycle();
                return null;
            }
        });
        return sent;
    }

    /** Runs the main looper until the condition holds (background tasks post back to it). */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The password dialog now showing. */
    static AlertDialog passwordDialog() {
        for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0; i--) {
            Dialog d = ShadowDialog.getShownDialogs().get(i);
            if (d.isShowing() && d.findViewById(R.id.password_edit) != null) return (AlertDialog) d;
        }
        throw new AssertionError("no password dialog");
    }

    /** Types into the password dialog now showing and taps OK; returns that dialog. */
    static AlertDialog answerPassword(char[] password) {
        AlertDialog dialog = passwordDialog();
        ((EditText) dialog.findViewById(R.id.password_edit)).setText(new String(password));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /** Taps OK on the latest dialog (e.g. the certificate shown during an import). */
    static void confirmLatestDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String dialogError(AlertDialog dialog) {
        return ((android.widget.TextView) dialog.findViewById(R.id.error_message)).getText().toString();
    }

    /** Opens Configuracoes on the home and taps the entry at the position; returns what it started. */
    static Intent tapSetting(MainActivityTabbed2 home, int position) {
        home.getSupportActionBar().setSelectedNavigationItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        ListView items = home.findViewById(R.id.lstConfigItems);
        View row = items.getAdapter().getView(position, null, items);
        items.performItemClick(row, position, items.getAdapter().getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(home).getNextStartedActivity();
    }

    /** Taps a row of a list (laid out first if it never was). */
    static void tapRow(ListView list, int position) {
        if (list.getChildCount() == 0) {
            list.measure(0, 0);
            list.layout(0, 0, 1000, 2000);
        }
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Puts the .pfx in the device keystore only, as an identity not yet registered. */
    static void installOnDevice(File pfx) throws Exception {
        KeyStoreServiceFactory factory = new KeyStoreServiceFactory(app(), "YOUR_APP_ID");
        factory.newInstanceOfDeviceKeyStoreService(APP_PW.clone()).importKeyStore(factory.newInstanceOfPortableKeyStoreService(pfx, FILE_PW.clone()));
    }

    /** The resource a card image was made from, -1 when it came from a file. */
    static int cardSource(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.bgCertificado)).getDrawable()).getCreatedFromResId();
    }
}
