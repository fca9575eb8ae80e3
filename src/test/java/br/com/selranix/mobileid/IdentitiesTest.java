/*
 * Drives the Identidades list of the home screen against the server held by the rule. Each test
 * puts one or more .pfx files on the device, launches the home screen with HomeScreenTest.launch
 * and taps a row of android.R.id.list. Activation takes the app password through the latest dialog
 * and ends in a toast. Success is checked twice: devicesOf the CPF on the server, and the card
 * source of the tapped row.
 */
package br.com.selranix.mobileid;

import static br.com.selranix.mobileid.TestDevice.APP_PW;
import static br.com.selranix.mobileid.TestDevice.answerPassword;
import static br.com.selranix.mobileid.TestDevice.app;
import static br.com.selranix.mobileid.TestDevice.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Identidades lists the device certificates; tapping one activates it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FileImageDecoderShadow.class)
public class IdentitiesTest {

    /**
     * Built with APP_PW, so answerPassword(APP_PW) is the answer the activation accepts. Its
     * server is the one handed to pfx and asked with devicesOf.
     */
    @Rule
    public final TestDevice.StandIn standIn = new TestDevice.StandIn(APP_PW);

    @Test
    public void activatesACertificateAndShowsTheServersCard() throws Exception {
        TestDevice.installOnDevice(TestDevice.pfx(standIn.server, app().getCacheDir(), "Maria Titular"));
        ListView identities = HomeScreenTest.launch().findViewById(android.R.id.list);
        // Before activation the row shows the ecnpj_inativo drawable. After it, cardSource is
        // expected to give -1, and that change is how the list shows the activation.
        assertEquals(R.drawable.ecnpj_inativo, TestDevice.cardSource(identities.getChildAt(0)));

        TestDevice.tapRow(identities, 0);
        // A refused password leaves a dialog up that carries the wrong_password error. The next
        // answerPassword therefore still finds a dialog to answer.
        assertEquals(app().getString(R.string.wrong_password), TestDevice.dialogError(answerPassword("0000".toCharArray())));
        AlertDialog dialog = answerPassword(APP_PW);
        assertFalse(dialog.isShowing());
        String activated = app().getString(R.string.certificate_registered_success, "Maria Titular:12345678909");
        // The registration finishes after the dialog closes. The wait ends only when the toast
        // holds the success text, formatted with the name and CPF.
        waitFor(() -> activated.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, standIn.server.devicesOf("12345678909").size());
        assertEquals(-1, TestDevice.cardSource(identities.getChildAt(0)));
    }

    @Test
    public void activatingARowOfAScrolledListShowsItsCard() throws Exception {
        for (String name : new String[]{"Ana", "Bia", "Caio"}) {
            TestDevice.installOnDevice(TestDevice.pfx(standIn.server, app().getCacheDir(), name));
        }
        ListView identities = HomeScreenTest.launch().findViewById(android.R.id.list);
        // With three rows and the selection at 1, the first visible position is 1. List position 2
        // is then child index 1, which is why the last assert reads getChildAt(1) and not
        // getChildAt(2).
        identities.setSelection(1);
        // Runs the layout that setSelection requested, so getFirstVisiblePosition reflects the
        // scroll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1, identities.getFirstVisiblePosition());

        TestDevice.tapRow(identities, 2);
        answerPassword(APP_PW);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(-1, TestDevice.cardSource(identities.getChildAt(1)));
    }

    @Test
    public void expiredCertificateShowsInactiveCardAndCertExpired() throws Exception {
        TestDevice.installOnDevice(TestDevice.expiredPfx(app().getCacheDir()));
        ListView identities = HomeScreenTest.launch().findViewById(android.R.id.list);
        // Expected: the ecpf_inativo drawable. Tapping shows the cert_expired alert, no password
        // is answered, and no device is registered for the CPF.
        assertEquals(R.drawable.ecpf_inativo, TestDevice.cardSource(identities.getChildAt(0)));

        TestDevice.tapRow(identities, 0);
        assertEquals(app().getString(R.string.cert_expired), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(standIn.server.devicesOf("12345678909").isEmpty());
    }
}
