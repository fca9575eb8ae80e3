/*
 * Runs the settings connection test against the test identity server, once while it answers and
 * once after it is stopped, and reads the dialog that replaces the progress one. A third case
 * starts OTP setup against the server from TestDevice.server(false). It expects a
 * connection-failure toast, no TOTP on the server and OTP still disabled.
 */
package br.com.selranix.mobileid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import br.com.selranix.mobileid.presentation.ui.activities.ConnectionTestActivity;
import stubs.identity.IdentityServer;
import stubs.identity.StandInHarness;

/** Configuracoes › teste de conexão against the stand-in, and the refusal of an unpinned server. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTestScreenTest {

    private IdentityServer server;

    @After
    public void stop() throws Exception {
        // Only tests that leave a server running set this field; the down case stops its own
        // server at once.
        if (server != null) StandInHarness.stop(server);
    }

    /** Settings item 9, the test button, and the dialog that follows the progress one. */
    static String connectionTest() throws Exception {
        MainActivityTabbed2 home = HomeScreenTest.launch();
        TestDevice.tapSetting(home, 9);
        ConnectionTestActivity screen = TestDevice.next(home, ConnectionTestActivity.class);
        screen.findViewById(R.id.btnTest).performClick();
        String testing = screen.getString(R.string.testing_connection);
        // The progress dialog shows "testing" first, so the wait lasts until a different message
        // is on screen.
        TestDevice.waitFor(() -> Screens.dialogMessage() != null && !testing.equals(Screens.dialogMessage()));
        return Screens.dialogMessage();
    }

    @Test
    public void okWhenTheStandInAnswers() throws Exception {
        server = TestDevice.server(true);
        assertEquals("Conexão OK", connectionTest());
    }

    @Test
    public void nokWhenTheStandInIsDown() throws Exception {
        // The server is started and then stopped right away, so the test request finds nothing
        // listening.
        StandInHarness.stop(TestDevice.server(true));
        assertEquals("Conexão NOK", connectionTest());
    }

    @Test
    public void unpinnedServerIsRefusedBeforeTheRequestIsSent() throws Exception {
        server = TestDevice.server(false);
        server.addOtpUser("ana@example.com", "Ana", "Org", "app");
        Screens.otpSetup("ana@example.com");
        assertEquals("Ocorreu uma falha de conexão ao servidor da Acme", ShadowToast.getTextOfLatestToast());
        // With no TOTP recorded on the server, the request never reached it.
        assertNull(server.currentTotp("ana@example.com"));
        assertFalse(Screens.otpEnabled());
    }
}
