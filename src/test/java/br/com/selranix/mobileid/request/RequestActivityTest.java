/*
 * Approves requests through SigningFixture.approve, which takes the pending-request extras and a
 * password, and checks the result on the fixture server. The server reports F once a request is
 * signed, A when it is left unsigned and N after a refusal. The tests cover each origin, a wrong
 * password, a serial number absent from the device and a request refused before approval.
 */
package br.com.selranix.mobileid.request;

import static br.com.selranix.mobileid.TestDevice.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import br.com.selranix.mobileid.R;
import br.com.selranix.mobileid.SigningFixture;

/** Approving a request: pick the certificate, give the app password, the stand-in checks the signatures. */
@RunWith(RobolectricTestRunner.class)
public class RequestActivityTest {
    @Rule
    public final SigningFixture fx = new SigningFixture();

    @Test
    public void signsPluginDesktopDirectAndRsaRequests() throws Exception {
        for (String origin : new String[]{"plugin", "desktop", "direct", "rsa"}) {
            // Plugin requests are created with type A and the others with S. Every origin must end
            // at status F with RESULT_OK.
            String code = fx.request(origin, origin.equals("plugin") ? "A" : "S");
            RequestActivity activity = SigningFixture.approve(fx.pending(code), SigningFixture.PASSWORD);
            waitFor(activity::isFinishing);
            assertEquals(origin, "F", fx.server.requestStatus(code));
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        }
    }

    @Test
    public void wrongAppPasswordSignsNothing() throws Exception {
        String code = fx.request("plugin", "S");
        // 9999 differs from SigningFixture.PASSWORD, so the dialog's error_message must show
        // wrong_password, the screen stays open and the request remains A.
        RequestActivity activity = SigningFixture.approve(fx.pending(code), "9999");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.wrong_password),
                ((TextView) dialog.findViewById(R.id.error_message)).getText().toString());
        assertFalse(activity.isFinishing());
        assertEquals("A", fx.server.requestStatus(code));
    }

    @Test
    public void requestForACertificateNotOnTheDeviceIsReported() throws Exception {
        Bundle extras = fx.pending(fx.request("plugin", "S"));
        // Overriding serialNumber with 0ABC makes setup show the cert_notfound message in an
        // alert.
        extras.putString("serialNumber", "0ABC");
        Robolectric.buildActivity(RequestActivity.class, new android.content.Intent().putExtras(extras)).setup();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(fx.app.getString(R.string.cert_notfound), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void signatureRefusedByTheServerKeepsTheScreen() throws Exception {
        String code = fx.request("desktop", "S");
        Bundle extras = fx.pending(code);
        // The extras are taken before the refusal, so the screen still offers the request. The
        // server's refusal text must come back as a toast, the screen stays open and the status
        // stays N.
        fx.server.refuseRequest(code);
        RequestActivity activity = SigningFixture.approve(extras, SigningFixture.PASSWORD);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Requisição não está pendente.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertEquals("N", fx.server.requestStatus(code));
    }
}
