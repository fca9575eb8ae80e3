/*
 * Walks the Novo › Emitir flow against the rule's server. An order number typed into EmissaoInicio
 * opens AcceptTermoActivity; accepting the term leads to EmissaoConfirmarPedido, where the app
 * password starts issuance. Two tests call library code directly: createCSR with a subject that is
 * not JSON, and generateSan over three extensions. The other failure tests check that an unknown
 * order, a declined term or a wrong app password stop the flow without starting a further screen.
 */
package br.com.selranix.mobileid;

import static br.com.selranix.mobileid.TestDevice.back;
import static br.com.selranix.mobileid.TestDevice.click;
import static br.com.selranix.mobileid.TestDevice.next;
import static br.com.selranix.mobileid.TestDevice.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.json.JSONArray;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import br.com.selranix.mobileid.utils.json.CertificateExtension;
import br.com.selranix.mobileid.utils.json.ResponseDataInformation;
import br.com.selranix.mobileid.utils.json.San;
import br.com.selranix.mobileidframework.keystore.KeyStoreServiceFactory;

/** Novo › Emitir: order lookup, term, confirmation and issuance against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FileImageDecoderShadow.class)
public class IssueCertificateTest {
    /**
     * Built with IssueSteps.PASSWORD, which the confirmation dialog is answered with.
     */
    @Rule
    public final TestDevice.StandIn standIn = new TestDevice.StandIn(IssueSteps.PASSWORD);

    @Test
    public void newCertificateIsIssuedAndListed() throws Exception {
        String order = standIn.server.createOrder(null, "Maria Silva", "maria@example.com", "123.456.789-09", "cpf", null);
        MainActivityTabbed2 home = HomeScreenTest.launch();
        home.getSupportActionBar().setSelectedNavigationItem(2);
        IssueSteps.settle(home);
        // Settling first lets the pager show tab 2, so the new_issue button can be found by its
        // text.
        click(home.getWindow().getDecorView(), home.getString(R.string.new_issue));

        EmissaoInicio inicio = next(home, EmissaoInicio.class);
        ((TextView) inicio.findViewById(R.id.txtPedido)).setText(order);
        click(inicio.getWindow().getDecorView(), inicio.getString(R.string.continue_));

        AcceptTermoActivity termo = next(inicio, AcceptTermoActivity.class);
        RecyclerView pages = termo.findViewById(R.id.recycleView);
        // The term pages arrive after the screen opens. The server's term is expected to give one
        // page.
        waitFor(() -> pages.getAdapter() != null);
        assertEquals(1, pages.getAdapter().getItemCount());
        termo.findViewById(R.id.buttonAccept).performClick();
        // Going back to inicio after accepting is what makes it start the confirmation screen.
        back(termo);

        EmissaoConfirmarPedido confirm = next(inicio, EmissaoConfirmarPedido.class);
        assertEquals("Maria Silva", ((TextView) confirm.findViewById(R.id.tvName)).getText().toString());
        confirm.findViewById(R.id.btnIssueCertificate).performClick();
        TestDevice.answerPassword(IssueSteps.PASSWORD);
        back(confirm);
        // The alert left after issuance is kept. The assertSame at the end then proves that
        // returning to home showed no further alert.
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        back(inicio);
        IssueSteps.settle(home);

        assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
        // The home screen's Identidades adapter lists the new certificate without a relaunch.
        assertEquals(1, IssueSteps.identities(home).getCount());
        assertEquals(1, standIn.server.devicesOf("12345678909").size());
    }

    @Test
    public void subjectThatIsNotJsonGivesAnEmptyCsr() {
        // "CN=Maria Silva" is a distinguished-name string, not JSON. The expected result is an
        // empty CSR text rather than an exception.
        String csr = new KeyStoreServiceFactory(RuntimeEnvironment.getApplication(), "YOUR_APP_ID")
                .newInstanceOfDeviceKeyStoreService(IssueSteps.PASSWORD.clone())
                .createCSR("SHA256withRSA", 2048, "CN=Maria Silva", null, null).getCsr();
        assertEquals("", csr);
    }

    @Test
    public void sanHoldsTheEntriesOfEveryExtension() throws Exception {
        ResponseDataInformation data = new ResponseDataInformation();
        // Extensions are added to the list this getter returns, and generateSan reads them from
        // the same data object.
        List<CertificateExtension> extensions = data.getCertimanagerRequestCertificateData().getEncryptedData().getCertificateExtension();
        // Three extensions: one SAN of type "1", one with no SAN, and one of type "2". Entries are
        // read in type and content pairs, stepping by 2.
        for (String[] entries : new String[][]{{"1", "maria@example.com"}, {}, {"2", "exemplo.com.br"}}) {
            CertificateExtension extension = new CertificateExtension();
            for (int i = 0; i < entries.length; i += 2) {
                San san = new San();
                san.setType(entries[i]);
                san.setContent(entries[i + 1]);
                extension.getSan().add(san);
            }
            extensions.add(extension);
        }
        JSONArray san = new JSONArray(data.generateSan());
        // Two entries for three extensions: the empty one adds nothing. Index 1, built from type
        // "2", is expected to carry oid "dnsName".
        assertEquals(2, san.length());
        assertEquals("dnsName", san.getJSONObject(1).getString("oid"));
    }

    @Test
    public void unknownOrderIsReported() throws Exception {
        EmissaoInicio inicio = Robolectric.buildActivity(EmissaoInicio.class).setup().visible().get();
        ((TextView) inicio.findViewById(R.id.txtPedido)).setText("0000");
        click(inicio.getWindow().getDecorView(), inicio.getString(R.string.continue_));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // No order "0000" exists, so the alert reports it and no activity is started for result.
        assertEquals("Pedido não encontrado.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertNull(shadowOf(inicio).peekNextStartedActivityForResult());
    }

    @Test
    public void declinedTermIssuesNothing() throws Exception {
        EmissaoInicio inicio = Robolectric.buildActivity(EmissaoInicio.class).setup().visible().get();
        ((TextView) inicio.findViewById(R.id.txtPedido)).setText(standIn.server.createOrder(null, "Maria Silva", "maria@example.com", "123.456.789-09", "cpf", null));
        click(inicio.getWindow().getDecorView(), inicio.getString(R.string.continue_));
        AcceptTermoActivity termo = next(inicio, AcceptTermoActivity.class);
        // An accept before the term has loaded is ignored, and the term screen stays open.
        termo.findViewById(R.id.buttonAccept).performClick(); // before the term has loaded
        assertFalse(termo.isFinishing());
        waitFor(() -> ((RecyclerView) termo.findViewById(R.id.recycleView)).getAdapter() != null);
        termo.findViewById(R.id.buttonDecline).performClick();
        back(termo);
        // Declining shows cert_not_imported back on inicio, and no confirmation is started.
        assertEquals(inicio.getString(R.string.cert_not_imported), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(inicio).peekNextStartedActivityForResult());
    }

    @Test
    public void wrongAppPasswordIssuesNothing() throws Exception {
        // The confirmation is opened directly with a minimal responseData JSON, skipping the order
        // lookup.
        Intent order = new Intent(RuntimeEnvironment.getApplication(), EmissaoConfirmarPedido.class)
                .putExtra("tipoEmitente", "CERTIMANAGER").putExtra("responseData", "{\"name\":\"Maria Silva\",\"cpf\":\"12345678909\"}");
        EmissaoConfirmarPedido confirm = Robolectric.buildActivity(EmissaoConfirmarPedido.class, order).setup().visible().get();
        confirm.findViewById(R.id.btnIssueCertificate).performClick();
        AlertDialog dialog = TestDevice.answerPassword("errada".toCharArray());
        // The error appears in the dialog's error_message view, and the dialog stays up for a
        // cancel.
        assertEquals(confirm.getString(R.string.wrong_password), ((TextView) dialog.findViewById(R.id.error_message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancelling after the refusal shows only this toast, and the confirmation screen stays
        // open.
        assertEquals("Tentativa de emissão cancelada", ShadowToast.getTextOfLatestToast());
        assertFalse(confirm.isFinishing());
    }
}
