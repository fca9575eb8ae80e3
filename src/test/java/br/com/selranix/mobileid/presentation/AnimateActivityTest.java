/*
 * Exercises the signing-session screen AnimateActivity against the SigningFixture server. A
 * session is created there, its request is approved through RequestActivity, and the next started
 * intent is passed to AnimateActivity. The screen then polls the server and signs the requests
 * tied to the session. The tests wait on server status, on wall-clock time past a poll, or on
 * isFinishing. openedSession returns a controller that is not yet set up, so a test can change
 * connectivity or certificates before polling begins.
 */
package br.com.selranix.mobileid.presentation;

import static br.com.selranix.mobileid.TestDevice.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import br.com.selranix.mobileid.R;
import br.com.selranix.mobileid.SigningFixture;
import br.com.selranix.mobileid.presentation.ui.activities.AnimateActivity;
import br.com.selranix.mobileid.request.RequestActivity;
import br.com.selranix.mobileidframework.keystore.IKeyStoreService;
import br.com.selranix.mobileidframework.keystore.KeyStoreServiceFactory;
import br.com.selranix.mobileidframework.services.modelo.Token;

/** The signing session: opened by a SESSION request, it polls and signs the session's requests until closed. */
@RunWith(RobolectricTestRunner.class)
public class AnimateActivityTest {
    @Rule
    public final SigningFixture fx = new SigningFixture();

    @Test
    public void sessionRequestOpensSessionThatSignsPendingRequestsUntilClosed() throws Exception {
        // Creates a session for the fixture's CPF with the argument 30 and approves its request.
        // Approval must open the session on the server and start AnimateActivity.
        String session = fx.server.createSession(SigningFixture.CPF, "Sistema Teste", 30);
        RequestActivity request = SigningFixture.approve(fx.pending(session), SigningFixture.PASSWORD);
        waitFor(request::isFinishing);
        assertTrue(fx.server.sessionOpen(session));
        Intent next = shadowOf(request).getNextStartedActivity();
        assertEquals(AnimateActivity.class.getName(), next.getComponent().getClassName());

        // An rsa request tied to the session should be signed by the screen's polling, which shows
        // up as status F.
        String code = fx.server.createRequest(SigningFixture.CPF, "rsa", "S", "Sistema Teste", null, session);
        // the server refuses to give the digest of a plugin request to the session: it is not counted
        String refused = fx.server.createRequest(SigningFixture.CPF, "plugin", "S", "Sistema Teste", null, session);
        AnimateActivity screen = Robolectric.buildActivity(AnimateActivity.class, next).setup().get();
        // After F, the test waits more than 8 seconds of real time so another poll has run. The
        // counter must still end in 1 and the plugin request must stay A, so the refused request
        // was never counted.
        waitFor(() -> "F".equals(fx.server.requestStatus(code)));
        long signed = System.currentTimeMillis();
        waitFor(() -> System.currentTimeMillis() - signed > 8000); // past the next poll
        assertTrue(((TextView) screen.findViewById(R.id.lblCount)).getText().toString().endsWith(": 1"));
        assertEquals("A", fx.server.requestStatus(refused));

        // closeSession takes a View and is called here with null. It must finish the screen and
        // close the session on the server.
        screen.closeSession(null);
        waitFor(screen::isFinishing);
        assertFalse(fx.server.sessionOpen(session));
    }

    /** The screen of a session just approved, not yet set up. */
    private ActivityController<AnimateActivity> openedSession(String session) throws Exception {
        RequestActivity request = SigningFixture.approve(fx.pending(session), SigningFixture.PASSWORD);
        waitFor(request::isFinishing);
        return Robolectric.buildActivity(AnimateActivity.class, shadowOf(request).getNextStartedActivity());
    }

    @Test
    public void requestThatCannotBeSignedDoesNotKeepAClosedSessionOpen() throws Exception {
        String session = fx.server.createSession(SigningFixture.CPF, "Sistema Teste", 30);
        ActivityController<AnimateActivity> screen = openedSession(session);
        String code = fx.server.createRequest(SigningFixture.CPF, "rsa", "S", "Sistema Teste", null, session);
        // offline, every signature fails; the polls still reach the stand-in on loopback
        shadowOf((ConnectivityManager) fx.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        long start = System.currentTimeMillis();
        // setup runs only after the network is removed, so the first poll already runs offline.
        // Waiting past 10 seconds lets that poll finish before the server closes the session. The
        // screen must then finish with the request still at A.
        screen.setup();
        waitFor(() -> System.currentTimeMillis() - start > 10000); // past the first poll
        fx.server.closeSession(session);
        waitFor(screen.get()::isFinishing);
        assertEquals("A", fx.server.requestStatus(code));
    }

    @Test
    public void sessionWhoseCertificateIsGoneClosesTheScreen() throws Exception {
        ActivityController<AnimateActivity> screen = openedSession(fx.server.createSession(SigningFixture.CPF, "Sistema Teste", 30));
        // Opens the device key store with the app password and removes its first certificate
        // before setup. The session screen then starts with that certificate gone and is expected
        // to finish.
        IKeyStoreService device = new KeyStoreServiceFactory(fx.app, "YOUR_APP_ID").newInstanceOfDeviceKeyStoreService(SigningFixture.PASSWORD.toCharArray());
        device.remove(device.getCertificates().get(0));
        screen.setup();
        waitFor(screen.get()::isFinishing);
    }

    @Test
    public void expiredSessionTokenClosesTheScreenWithoutCrashing() {
        // A token whose exp is in the past is saved under the files directory. Launching
        // AnimateActivity with no intent must then finish it during setup, and the full teardown
        // must not throw.
        Token token = new Token();
        token.setExp("2020-01-01T00:00:00.000-0300");
        Token.saveToken(fx.app.getFilesDir().getAbsolutePath(), token);
        ActivityController<AnimateActivity> screen = Robolectric.buildActivity(AnimateActivity.class).setup();
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
    }
}
