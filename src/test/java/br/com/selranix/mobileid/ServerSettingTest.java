package br.com.selranix.mobileid;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import br.com.selranix.mobileidframework.services.EmissaoServices;
import stubs.identity.IdentityServer;
import stubs.identity.StandInHarness;

/** Configuracoes › servidor: what the dialog saves is the server the services reach. */
@RunWith(RobolectricTestRunner.class)
public class ServerSettingTest {

    private IdentityServer server;

    @After
    public void stop() throws Exception {
        if (server != null) StandInHarness.stop(server);
    }

    /** Opens item 4, types a URL and saves it. */
    private static void setServer(String url) throws Exception {
        TestDevice.tapSetting(HomeScreenTest.launch(), 4);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's URL field is the first EditText found in its view tree.
        EditText input = Screens.find(dialog.getWindow().getDecorView(), EditText.class);
        input.setText(url);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle();
    }

    @Test
    public void savedServerIsTheOneTheServicesReach() throws Exception {
        // Started directly, so only the dialog below points the app at this server.
        server = StandInHarness.start();
        String order = server.createOrder(null, "Ana Souza", "ana@example.com", "12345678909", "cpf", java.util.List.of());
        setServer(server.url());
        JSONObject answer = new EmissaoServices(RuntimeEnvironment.getApplication())
                .getInformacaoPedido(new JSONObject().put("referenceCode", order));
        assertEquals("true", answer.getString("status"));
    }
}
