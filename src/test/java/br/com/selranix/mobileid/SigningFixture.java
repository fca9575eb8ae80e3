package br.com.selranix.mobileid;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import br.com.selranix.mobileid.request.RequestActivity;
import br.com.selranix.mobileid.settings.PopupListFragment;
import br.com.selranix.mobileidframework.notification.DeviceService;
import br.com.selranix.mobileidframework.services.RequestServices;
import br.com.selranix.mobileidframework.services.modelo.RequestData;
import br.com.selranix.mobileidframework.utils.Utils;

/** Signature-request tests: the stand-in, an app password and a certificate imported through the framework. */
public class SigningFixture extends TestDevice.StandIn {
    public static final String PASSWORD = "1234";
    public static final String CPF = "52998224725";
    public Context app;

    public SigningFixture() {
        super(PASSWORD.toCharArray());
    }

    @Override
    protected void before() throws Exception {
        app = RuntimeEnvironment.getApplication();
        super.before();
        File p12 = new File(app.getFilesDir(), "titular.pfx");
        Files.write(p12.toPath(), server.issuePkcs12("Maria Teste", CPF, "cpf", "maria@example.com", TestDevice.FILE_PW));
        TestDevice.importCertificate(p12, PASSWORD.toCharArray());
        // Robolectric's legacy graphics cannot decode the downloaded card from a file URI, so the
        // lists show the drawable card instead.
        new File(new File(Utils.getSelranixFolder(app), ".Cartoes"), "cpf.png").delete();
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
        TestDevice.answerPassword(password.toCharArray());
        return activity;
    }
}
