/*
 * Drives renewal from the home: tab 2, the new_renew button, the cpf certificate picked in
 * CertificateRenew, the app password, then an order number on RenovacaoInicio. The first test goes
 * on to EmissaoConfirmarPedido, issues, hands each result back up the chain and expects two
 * identities. The second swaps the device key so the challenge signature fails and no next screen
 * starts. The third has no certificate, so a buy dialog appears and cancelling it shows one
 * cert_not_renewed toast. renew keeps the CertificateRenew screen between renewal() and back().
 */
package br.com.selranix.mobileid;

import static br.com.selranix.mobileid.TestDevice.back;
import static br.com.selranix.mobileid.TestDevice.click;
import static br.com.selranix.mobileid.TestDevice.next;
import static br.com.selranix.mobileid.TestDevice.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import br.com.selranix.mobileid.settings.CertificateRenew;
import br.com.selranix.mobileidframework.keystore.IKeyStoreService;
import br.com.selranix.mobileidframework.keystore.KeyStoreServiceFactory;

/** Novo › Renovar: pick the cpf certificate, give the app password and the order, answer the challenge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FileImageDecoderShadow.class)
public class RenewCertificateTest {
    /**
     * The app password is IssueSteps.PASSWORD, the same one every password dialog here is answered
     * with.
     */
    @Rule
    public final TestDevice.StandIn standIn = new TestDevice.StandIn(IssueSteps.PASSWORD);
    /**
     * Set by renewal() and read by back(renew) once the flow has finished.
     */
    private CertificateRenew renew;

    /** From the home up to the order-number screen, with the device's cpf certificate picked. */
    private RenovacaoInicio renewal(MainActivityTabbed2 home, String order) throws Exception {
        // Navigation item 2 is the tab that shows the new_renew button.
        home.getSupportActionBar().setSelectedNavigationItem(2);
        IssueSteps.settle(home);
        click(home.getWindow().getDecorView(), home.getString(R.string.new_renew));
        renew = next(home, CertificateRenew.class);
        // Item 0 is the cpf certificate, the only one issued in these tests.
        shadowOf(((ListFragment) renew.getSupportFragmentManager().findFragmentById(R.id.fragmentForListing)).getListView()).performItemClick(0);
        TestDevice.answerPassword(IssueSteps.PASSWORD);
        // next() waits for the started activity and fails unless it is RenovacaoInicio.
        RenovacaoInicio start = next(renew, RenovacaoInicio.class);
        ((TextView) start.findViewById(R.id.txtPedIdRenovacao)).setText(order);
        click(start.getWindow().getDecorView(), start.getString(R.string.continue_));
        // Returns right after continue; callers wait either for the next screen or for a toast.
        return start;
    }

    @Test
    public void cpfCertificateIsRenewed() throws Exception {
        // Puts a cpf identity for 111.222.333-96 on the device before the order for the same
        // holder is created.
        IssueSteps.issueByLink(standIn.server, "Ana Lima", "111.222.333-96");
        String order = standIn.server.createOrder("9876543210", "Ana Lima", "ana@example.com", "111.222.333-96", "cpf", null);
        MainActivityTabbed2 home = HomeScreenTest.launch();
        RenovacaoInicio start = renewal(home, order);

        EmissaoConfirmarPedido confirm = next(start, EmissaoConfirmarPedido.class);
        assertEquals("GAR", confirm.getIntent().getStringExtra("tipoEmitente"));
        confirm.findViewById(R.id.btnIssueCertificate).performClick();
        TestDevice.answerPassword(IssueSteps.PASSWORD);
        // Results go back in reverse order, each to the activity that started the one finishing,
        // as next() recorded.
        back(confirm);
        back(start);
        back(renew);
        IssueSteps.settle(home);
        // Two identities: the one issued by link and the renewed one.
        assertEquals(2, IssueSteps.identities(home).getCount());
    }

    @Test
    public void challengeSignedWithWrongKeyIsRefused() throws Exception {
        IssueSteps.issueByLink(standIn.server, "Ana Lima", "111.222.333-96");
        IKeyStoreService device = new KeyStoreServiceFactory(RuntimeEnvironment.getApplication(), "YOUR_APP_ID")
                .newInstanceOfDeviceKeyStoreService(IssueSteps.PASSWORD);
        // the device's key no longer matches the certificate
        device.importRecentlyIssuedCertificate(device.getCertificates().get(0), device.createCSR(null, 2048));
        String order = standIn.server.createOrder(null, "Ana Lima", "ana@example.com", "111.222.333-96", "cpf", null);
        RenovacaoInicio start = renewal(HomeScreenTest.launch(), order);
        waitFor(() -> "Assinatura do desafio inválida.".equals(ShadowToast.getTextOfLatestToast()));
        // No activity was started after the refusal.
        assertNull(shadowOf(start).peekNextStartedActivityForResult());
    }

    @Test
    public void withoutCpfCertificateBuyDialogCancels() throws Exception {
        MainActivityTabbed2 home = HomeScreenTest.launch();
        home.getSupportActionBar().setSelectedNavigationItem(2);
        IssueSteps.settle(home);
        click(home.getWindow().getDecorView(), home.getString(R.string.new_renew));
        // With no cpf certificate on the device, new_renew opens the buy dialog instead of
        // CertificateRenew.
        AlertDialog buy = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.alert_dialog_buy_cert_title), shadowOf(buy).getTitle().toString());
        buy.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling lets the toast posted by the cancel show before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(home.getString(R.string.cert_not_renewed), ShadowToast.getTextOfLatestToast());
        // Exactly one toast, so cancelling did not also show another message.
        assertEquals(1, ShadowToast.shownToastCount());
        assertNull(shadowOf(home).peekNextStartedActivityForResult());
    }
}
