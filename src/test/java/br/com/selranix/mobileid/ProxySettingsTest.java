package br.com.selranix.mobileid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import java.net.Authenticator;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import br.com.selranix.mobileid.settings.ProxySettingsActivity;
import stubs.identity.IdentityServer;
import stubs.identity.StandInHarness;
import stubs.proxy.ConnectProxy;

/** Configuracoes › proxy: the saved proxy carries the next request (here the OTP exchange). */
@RunWith(RobolectricTestRunner.class)
public class ProxySettingsTest {

    /**
     * The system properties through which the JVM picks a proxy; stop() clears each one so that a
     * proxy saved in one test does not route later tests in the same JVM.
     */
    private static final String[] JVM_PROXY = {"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort", "http.nonProxyHosts"};
    private IdentityServer server;
    private ConnectProxy proxy;

    @Before
    public void start() throws Exception {
        server = TestDevice.server(true);
        // The e-mail registered here is the code otpSetup types later.
        server.addOtpUser("ana@example.com", "Ana", "Org", "app");
        // as on Android, loopback is not exempt from the proxy
        System.setProperty("http.nonProxyHosts", "");
    }

    @After
    public void stop() throws Exception {
        for (String p : JVM_PROXY) System.clearProperty(p);
        Authenticator.setDefault(null);
        // proxy is set by saveProxy, which each test calls first.
        proxy.close();
        StandInHarness.stop(server);
    }

    /**
     * With refusing true the proxy still records the target it is asked for, but the request
     * through it fails, as refusingProxyFailsTheRequest expects.
     */
    private void saveProxy(boolean refusing) throws Exception {
        proxy = new ConnectProxy(refusing);
        MainActivityTabbed2 home = HomeScreenTest.launch();
        // Settings entry 6 opens the proxy screen; next() fails unless ProxySettingsActivity was
        // started.
        TestDevice.tapSetting(home, 6);
        ProxySettingsActivity screen = TestDevice.next(home, ProxySettingsActivity.class);
        ((EditText) screen.findViewById(R.id.edtProxyHost)).setText("127.0.0.1");
        ((EditText) screen.findViewById(R.id.edtProxyPort)).setText(String.valueOf(proxy.port()));
        // Saving finishes the screen, so isFinishing shows the host and port were accepted.
        TestDevice.click(screen.getWindow().getDecorView(), screen.getString(R.string.save));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void nextRequestGoesThroughTheProxy() throws Exception {
        saveProxy(false);
        Screens.otpSetup("ana@example.com");
        assertEquals("OTP inicializado.", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("127.0.0.1:" + server.port()), proxy.targets());
    }

    @Test
    public void refusingProxyFailsTheRequest() throws Exception {
        saveProxy(true);
        Screens.otpSetup("ana@example.com");
        assertEquals("Ocorreu uma falha de conexão ao servidor da Acme", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("127.0.0.1:" + server.port()), proxy.targets());
        // On failure no TOTP is stored for the user and the local OTP flag stays false.
        assertNull(server.currentTotp("ana@example.com"));
        assertFalse(Screens.otpEnabled());
    }
}
