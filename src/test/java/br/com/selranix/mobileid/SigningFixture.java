package br.com.selranix.mobileid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import br.com.selranix.mobileid.request.RequestActivity;
import br.com.selranix.mobileid.settings.PopupListFragment;
import br.com.selranix.mobileidframework.keystore.PasswordService;
import br.com.selranix.mobileidframework.notification.DeviceService;
import br.com.selranix.mobileidframework.services.BiConsumer;
import br.com.selranix.mobileidframework.services.CertisignerServices;
import br.com.selranix.mobileidframework.services.Consumer;
import br.com.selranix.mobileidframework.services.FileImportRequest;
import br.com.selranix.mobileidframework.services.RequestServices;
import br.com.selranix.mobileidframework.services.modelo.RequestData;
import br.com.selranix.mobileidframework.utils.Utils;
import stubs.identity.IdentityServer;
import stubs.identity.StandInHarness;

/** Signature-request tests: the stand-in, an app password and a certificate imported through the framework. */
public class SigningFixture extends ExternalResource {
    public static final String PASSWORD = "1234";
    public static final String CPF = "52998224725";
    public IdentityServer server;
    public Context app;

    @Override
    protected void before() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StandInHarness.installProviders();
        server = StandInHarness.start();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_server", server.url()).commit();
        new PasswordService(app, "427120331911").setPassword(null, PASSWORD.toCharArray());
        File p12 = new File(app.getFilesDir(), "titular.pfx");
        Files.write(p12.toPath(), server.issuePkcs12("Maria Teste", CPF, "cpf", "maria@example.com", "p12".toCharArray()));
        String[] result = new String[1];
        new CertisignerServices(app, "YOUR_APP_ID").importarCertificado(p12, new FileImportRequest() {
            public void requestFilePassword(BiConsumer<Boolean, char[]> cb) { cb.accept(true, "p12".toCharArray()); }
            public void showCertificate(String alias, Consumer<Boolean> cb) { cb.accept(true); }
            public void requestAppPassword(BiConsumer<Boolean, char[]> cb) { cb.accept(true, PASSWORD.toCharArray()); }
        }, (ok, message) -> result[0] = ok + " " + message);
        waitFor(() -> result[0] != null);
        assertTrue(result[0], result[0].startsWith("true"));
        // Robolectric's legacy graphics cannot decode the downloaded card from a file URI, so the
        // lists show the drawable card instead.
        new File(new File(Utils.getSelranixFolder(app), ".Cartoes"), "cpf.png").delete();
    }

    @Override
    protected void after() {
        try {
            StandInHarness.stop(server);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A pending request (origin plugin, desktop, direct or rsa; type A, S or T) for the device's identity. */
    public String request(String origin, String type) {
        return server.createRequest(CPF, origin, type, "Sistema Teste", null, null);
    }

    /** The extras the pending list hands RequestActivity for this request or session code. */
    public Bundle pending(String code) throws Exception {
        String device = new DeviceService(app, "YOUR_APPLICATION_TOKEN").getRegistrationId();
        JSONArray list = new RequestServices(app, "YOUR_APPLICATION_TOKEN").getTransactionsInServer(device);
        for (int i = 0; i < list.length(); i++) {
            JSONObject row = list.getJSONObject(i);
            if (row.getString("requestCode").equals(code)) return new RequestData.Builder().fromJSONObject(row).build().toBundle();
        }
        throw new AssertionError("not pending: " + code);
    }

    /** Opens RequestActivity with the extras, picks the first certificate and gives the password. */
    public static RequestActivity approve(Bundle extras, String password) {
        RequestActivity activity = Robolectric.buildActivity(RequestActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RequestActivity.class).putExtras(extras)).setup().get();
        PopupListFragment list = (PopupListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentForListing);
        assertEquals(1, list.getListAdapter().getCount());
        list.getListView().performItemClick(null, 0, 0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.password_edit)).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return activity;
    }
}
