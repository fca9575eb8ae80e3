/*
 * Exercises the OTP setup and code screens against a server that knows one OTP user, EMAIL. The
 * user is added in start, each test gets its own server, and stop ends it. Screens.otpSetup is
 * given an email. A known email ends in the otp_initialized toast, otpEnabled true and the screen
 * finishing; an unknown one ends in the server's refusal toast. The codes shown by
 * ChooseOTPListActivity and InsertOTPActivity are compared with the code the server computes for
 * the same user.
 */
package br.com.selranix.mobileid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import br.com.selranix.mobileid.keystore.InitializeOTPActivity;
import br.com.selranix.mobileid.presentation.ui.activities.ChooseOTPListActivity;
import br.com.selranix.mobileid.presentation.ui.activities.InsertOTPActivity;
import stubs.identity.IdentityServer;
import stubs.identity.StandInHarness;

/** Configuracoes › OTP: the key exchange with the stand-in, then the codes both sides compute. */
@RunWith(RobolectricTestRunner.class)
public class OtpTest {

    private static final String EMAIL = "ana@example.com";
    private IdentityServer server;

    @Before
    public void start() throws Exception {
        server = TestDevice.server(true);
        server.addOtpUser(EMAIL, "Ana", "Org", "app");
    }

    @After
    public void stop() throws Exception {
        StandInHarness.stop(server);
    }

    @Test
    public void setupExchangesKeysAndEnablesOtp() throws Exception {
        InitializeOTPActivity screen = Screens.otpSetup(EMAIL);
        assertEquals(screen.getString(R.string.otp_initialized), ShadowToast.getTextOfLatestToast());
        assertTrue(Screens.otpEnabled());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void wrongCodeAtSetupShowsTheRefusal() throws Exception {
        InitializeOTPActivity screen = Screens.otpSetup("bruno@example.com");
        assertEquals("E-mail não cadastrado para OTP.", ShadowToast.getTextOfLatestToast());
        assertFalse(Screens.otpEnabled());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void listAndCodeScreenShowTheServersCode() throws Exception {
        Screens.otpSetup(EMAIL);
        // the code screen's progress animation restarts itself: frames only when the clock moves
        ShadowChoreographer.setPaused(true);
        // Taken before the list is built, since the time step may roll over while it builds.
        // assertServerCode then accepts the code of either end.
        long before = System.currentTimeMillis();
        ChooseOTPListActivity list = Robolectric.buildActivity(ChooseOTPListActivity.class).setup().get();
        ListView rows = list.findViewById(R.id.otpListView);
        // getView with a null convertView builds a fresh row, so its lastNumberTextVIew text can
        // be read directly.
        TextView row = (TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.lastNumberTextVIew);
        assertEquals(1, rows.getCount());
        assertServerCode(before, row.getText().toString());

        before = System.currentTimeMillis();
        // Clicking row 0 with a freshly built view opens InsertOTPActivity, found through next.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        InsertOTPActivity code = TestDevice.next(list, InsertOTPActivity.class);
        assertServerCode(before, ((TextView) code.findViewById(R.id.tokenTextView)).getText().toString());
    }

    /** The stand-in's code for the 30 s step at a time between before and now. */
    private void assertServerCode(long before, String shown) {
        // Example: if before falls just before a step boundary and now just after it, the codes of
        // both steps pass. The failure message is the code shown.
        assertTrue(shown, List.of(server.totpAt(EMAIL, before), server.totpAt(EMAIL, System.currentTimeMillis())).contains(shown));
    }

    @Test
    public void noAliasYetListsNothing() {
        // No setup has run in this test, so the list holds no rows.
        ChooseOTPListActivity list = Robolectric.buildActivity(ChooseOTPListActivity.class).setup().get();
        assertEquals(0, ((ListView) list.findViewById(R.id.otpListView)).getCount());
    }
}
