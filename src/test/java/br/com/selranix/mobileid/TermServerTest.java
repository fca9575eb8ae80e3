package br.com.selranix.mobileid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.net.ServerSocket;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.identity.IdentityServer;
import stubs.identity.StandInHarness;

/** Configuracoes › termos: choosing homologation sends AcceptTermoActivity's calls to that server. */
@RunWith(RobolectricTestRunner.class)
public class TermServerTest {

    private IdentityServer server;

    @After
    public void stop() throws Exception {
        // TestDevice.server and this test set these properties; clearing them keeps later tests in
        // the same JVM from using them.
        System.clearProperty("termo.server.prod");
        System.clearProperty("termo.server.homolog");
        if (server != null) StandInHarness.stop(server);
    }

    @Test
    public void homologChoiceSendsTermCallsToTheHomologServer() throws Exception {
        server = TestDevice.server(true);
        String order = server.createOrder(null, "Ana Souza", "ana@example.com", "12345678909", "cpf", List.of("Termo de teste"));
        // Port 0 takes a free port, which is closed again at the end of the try, so a call to the
        // production URL cannot load the term.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("termo.server.prod", "https://127.0.0.1:" + closed.getLocalPort() + "/");
        }
        // Index 1 is the homologation URL, the same one TestDevice.server sets.
        System.setProperty("termo.server.homolog", server.termUrl(1));

        TestDevice.tapSetting(HomeScreenTest.launch(), 5);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicks the shown view whose text is the homolog string, then saves the choice with the
        // positive button.
        TestDevice.find(dialog.getWindow().getDecorView(), dialog.getContext().getString(R.string.homolog)).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle();

        // The extras AcceptTermoActivity starts from; the order was created with one term.
        Intent intent = new Intent().putExtra("COD_PEDIDO", order).putExtra("TIPO_EMITENTE", "CERTIMANAGER")
                .putExtra("CONSULTA_INFO_RESPONSE_DATA", "{}");
        AcceptTermoActivity termo = Robolectric.buildActivity(AcceptTermoActivity.class, intent).setup().get();
        RecyclerView pages = termo.findViewById(R.id.recycleView);
        // Also ends the wait if the activity finishes, so a failed load does not run to the 30
        // second timeout.
        TestDevice.waitFor(() -> pages.getAdapter() != null || termo.isFinishing());
        // One page for the order's single term, "Termo de teste".
        assertEquals(1, pages.getAdapter().getItemCount());
        termo.findViewById(R.id.buttonAccept).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(termo).getResultCode());
        assertNotNull(shadowOf(termo).getResultIntent().getStringExtra("TERMO_HASH"));
    }
}
