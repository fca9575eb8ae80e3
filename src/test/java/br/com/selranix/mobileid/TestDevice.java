package br.com.selranix.mobileid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Parcel;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

import br.com.selranix.mobileid.domain.model.ConfigurationItem;
import br.com.selranix.mobileid.utils.Utils;
import br.com.selranix.mobileidframework.keystore.KeyStoreServiceFactory;
import br.com.selranix.mobileidframework.keystore.PasswordService;
import br.com.selranix.mobileidframework.services.BiConsumer;
import br.com.selranix.mobileidframework.services.CertisignerServices;
import br.com.selranix.mobileidframework.services.Consumer;
import br.com.selranix.mobileidframework.services.FileImportRequest;
import stubs.identity.IdentityServer;
import stubs.identity.StandInHarness;

/** Shared setup and steps of the tests: the stand-in, .pfx files, the app password, dialogs, screens and waiting. */
public final class TestDevice {

    static final char[] APP_PW = "4321".toCharArray();
    static final char[] FILE_PW = "senha-do-arquivo".toCharArray();
    private static final Map<Activity, Object[]> STARTED_BY = new HashMap<>();

    private TestDevice() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Empties the device store, starts a stand-in (pinned or not) and points pref_server and the term servers at it. */
    static IdentityServer server(boolean pinned) throws Exception {
        StandInHarness.installProviders();
        IdentityServer server = StandInHarness.start(pinned);
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("pref_server", server.url()).commit();
        System.setProperty("termo.server.prod", server.termUrl(0));
        System.setProperty("termo.server.homolog", server.termUrl(1));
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

    static void setAppPassword(char[] password) {
        new PasswordService(app(), "427120331911").setPassword(null, password.clone());
    }

    /** Imports the file with the framework's own import, answering its prompts, and waits for it. */
    static void importCertificate(File pfx, char[] appPassword) {
        AtomicReference<String> done = new AtomicReference<>();
        new CertisignerServices(app(), "YOUR_APP_ID").importarCertificado(pfx, new FileImportRequest() {
            public void requestFilePassword(BiConsumer<Boolean, char[]> result) {
                result.accept(true, FILE_PW.clone());
            }

            public void showCertificate(String commonName, Consumer<Boolean> command) {
                command.accept(true);
            }

            public void requestAppPassword(BiConsumer<Boolean, char[]> result) {
                result.accept(true, appPassword.clone());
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

    /** Runs the main looper until the condition holds (background tasks post back to it), then once more. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) break;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Builds and shows the activity that from started (for a result or not), checking its class. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        waitFor(() -> shadowOf(from).peekNextStartedActivityForResult() != null);
        IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, started.intent).setup().visible().get();
        STARTED_BY.put(activity, new Object[]{from, started.intent});
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Hands a finished activity's result back to the one that started it. */
    static void back(Activity child) {
        waitFor(child::isFinishing);
        Object[] by = STARTED_BY.remove(child);
        shadowOf((Activity) by[0]).receiveResult((Intent) by[1],
                shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the shown view showing this text. */
    static void click(View root, String text) {
        View view = find(root, text);
        assertNotNull("no view shows " + text, view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The shown view showing this text, or null. */
    static View find(View v, String text) {
        if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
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

    /** Opens Configuracoes on the home and taps the entry with this id; returns what it started. */
    static Intent tapSetting(MainActivityTabbed2 home, int id) {
        home.getSupportActionBar().setSelectedNavigationItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        tapSetting((ListView) home.findViewById(R.id.lstConfigItems), id);
        return shadowOf(home).getNextStartedActivity();
    }

    /** Taps the Configuracoes entry with this id in the list. */
    static void tapSetting(ListView list, int id) {
        for (int i = 0; i < list.getCount(); i++) {
            if (((ConfigurationItem) list.getItemAtPosition(i)).getId() == id) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no settings entry " + id);
    }

    /** Taps a row of a list (laid out first if it never was), counting from the list's first row. */
    static void tapRow(ListView list, int position) {
        if (list.getChildCount() == 0) {
            list.measure(0, 0);
            list.layout(0, 0, 1000, 2000);
        }
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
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

    /** Per test: a pinned stand-in with the app password set before, the stand-in stopped after. */
    public static class StandIn extends ExternalResource {
        private final char[] appPassword;
        public IdentityServer server;

        public StandIn(char[] appPassword) {
            this.appPassword = appPassword;
        }

        @Override
        protected void before() throws Exception {
            server = server(true);
            setAppPassword(appPassword);
        }

        @Override
        protected void after() {
            try {
                StandInHarness.stop(server);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
