/*
 * Opens IssueCertificateByUriActivity as an outside app would: open builds an explicit intent with
 * requestId, firstName and authCode extras and first checks that the manifest exports the
 * activity. An order is created on the rule's server with auth code X9Y8 and looked up with
 * btnSearch. A matching code leads to EmissaoConfirmarPedido, the password dialog and then the
 * home screen, with one device for the order's CPF. A different code ends in the
 * issue_invalid_request alert.
 */
package br.com.selranix.mobileid;

import static br.com.selranix.mobileid.TestDevice.back;
import static br.com.selranix.mobileid.TestDevice.next;
import static br.com.selranix.mobileid.TestDevice.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import br.com.selranix.mobileid.presentation.ui.activities.IssueCertificateByUriActivity;

/** Issue from a link: the form opened by an outside intent with requestId, firstName and authCode. */
@RunWith(RobolectricTestRunner.class)
public class IssueByLinkTest {
    /**
     * Built with IssueSteps.PASSWORD, the same password answered in the confirmation dialog.
     */
    @Rule
    public final TestDevice.StandIn standIn = new TestDevice.StandIn(IssueSteps.PASSWORD);

    private static IssueCertificateByUriActivity open(String requestId, String authCode) {
        Context app = RuntimeEnvironment.getApplication();
        Intent link = new Intent().setClassName(app.getPackageName(), IssueCertificateByUriActivity.class.getName())
                .putExtra("requestId", requestId).putExtra("firstName", "Joao").putExtra("authCode", authCode);
        // Fails if the activity is not exported, which would keep other apps from starting it with
        // this intent.
        assertTrue(app.getPackageManager().resolveActivity(link, 0).activityInfo.exported);
        return Robolectric.buildActivity(IssueCertificateByUriActivity.class, link).setup().visible().get();
    }

    @Test
    public void linkOrderIsIssuedAndOpensHome() throws Exception {
        // The CPF is passed as "987.654.321-00", but devicesOf is later asked for "98765432100".
        // The test expects the device under the digits alone.
        String order = standIn.server.createOrder(null, "Joao Souza", "joao@example.com", "987.654.321-00", "cpf", null);
        standIn.server.setOrderAuthCode(order, "X9Y8");
        IssueCertificateByUriActivity form = open(order, "X9Y8");
        // The requestId extra arrives prefilled in edtRequestId.
        assertEquals(order, ((TextView) form.findViewById(R.id.edtRequestId)).getText().toString());
        form.findViewById(R.id.btnSearch).performClick();

        EmissaoConfirmarPedido confirm = next(form, EmissaoConfirmarPedido.class);
        // A lookup from the link must open the confirmation with tipoEmitente set to CERTIMANAGER.
        assertEquals("CERTIMANAGER", confirm.getIntent().getStringExtra("tipoEmitente"));
        confirm.findViewById(R.id.btnIssueCertificate).performClick();
        TestDevice.answerPassword(IssueSteps.PASSWORD);
        back(confirm);

        // After going back from the confirmation, the form starts MainActivityTabbed2 and
        // finishes.
        assertEquals(MainActivityTabbed2.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
        assertTrue(form.isFinishing());
        assertEquals(1, standIn.server.devicesOf("98765432100").size());
    }

    @Test
    public void statusFalseShowsInvalidRequest() throws Exception {
        String order = standIn.server.createOrder(null, "Joao Souza", "joao@example.com", "987.654.321-00", "cpf", null);
        standIn.server.setOrderAuthCode(order, "X9Y8");
        // "0000" differs from the X9Y8 set on the order, so the lookup is refused.
        IssueCertificateByUriActivity form = open(order, "0000");
        form.findViewById(R.id.btnSearch).performClick();
        // The search first shows a ProgressDialog. The wait ends once the latest alert is
        // something else, and only then is its message read.
        waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals(form.getString(R.string.issue_invalid_request), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
