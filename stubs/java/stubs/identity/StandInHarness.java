// Test-side harness of the identity-server stand-in: starts it, trusts its TLS certificate, adds its key pin to KeyPinningService by reflection, installs the JVM keystore providers.
package stubs.identity;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.TrustManagerFactorySpi;
import javax.net.ssl.X509TrustManager;

import stubs.keystore.AndroidKeyStoreProvider;
import stubs.keystore.AndroidPkcs12Provider;

/**
 * Main code never trusts or pins the stand-in by itself; a test calls {@link #start()} and then
 * points pref_server at {@link IdentityServer#url()}.
 */
public final class StandInHarness {

    private static final String PINNING_CLASS = "br.com.selranix.mobileidframework.connection.KeyPinningService";
    private static final String SALT_CLASS = "br.com.selranix.mobileidframework.services.otp.AndroidOtpFactory";
    private static final String TRUST_PROVIDER = "StandInTrust";
    private static final Set<X509Certificate> TRUSTED = ConcurrentHashMap.newKeySet();
    private static HostnameVerifier jdkVerifier;

    private StandInHarness() {
    }

    /**
     * Installs the providers when absent (the device store keeps its entries), then starts a
     * trusted and pinned server on a free loopback port.
     */
    public static IdentityServer start() throws Exception {
        return start(true);
    }

    /** As {@link #start()}; with pinned false the server is trusted but its key is left unpinned. */
    public static IdentityServer start(boolean pinned) throws Exception {
        if (Security.getProvider(AndroidKeyStoreProvider.NAME) == null || Security.getProvider(AndroidPkcs12Provider.NAME) == null) {
            installProviders();
        }
        IdentityServer server = new IdentityServer(0, IdentityServer.DEFAULT_BASE, appHkdfSalt()).start();
        trust(server);
        if (pinned) pin(server);
        warmUp(server);
        return server;
    }

    /**
     * One call before the app's own: ConnectionService.isInternetAvailable allows 500 ms for its
     * reply, which the first TLS handshake of a cold JVM (class loading on both ends) can exceed.
     */
    private static void warmUp(IdentityServer server) throws IOException {
        HttpsURLConnection c = (HttpsURLConnection) new URL(server.url() + "/connection/test").openConnection();
        try {
            c.getResponseCode();
        } finally {
            c.disconnect();
        }
    }

    /** Stops the server and takes back its trust and its pin. */
    public static void stop(IdentityServer server) throws ReflectiveOperationException {
        server.stop();
        pins().remove(server.spkiPin());
        TRUSTED.remove(server.certificate());
    }

    /**
     * "AndroidKeyStore" (emptied) at the end of the list and the Android-like "PKCS12" at
     * position 1. Any earlier copies are replaced, e.g. ones from another Robolectric sandbox; a
     * test's setup calls this for an empty device store.
     */
    public static void installProviders() {
        Security.removeProvider(AndroidKeyStoreProvider.NAME);
        Security.addProvider(new AndroidKeyStoreProvider());
        AndroidKeyStoreProvider.clearEntries();
        Security.removeProvider(AndroidPkcs12Provider.NAME);
        Security.insertProviderAt(new AndroidPkcs12Provider(), 1);
    }

    /**
     * Makes HttpsURLConnection and TrustManagerFactory "PKIX" accept the server's certificate
     * (besides the JDK's trusted ones), and HttpsURLConnection its loopback host names.
     */
    public static synchronized void trust(IdentityServer server) throws GeneralSecurityException {
        initJsseWithJdkProviders();
        TRUSTED.add(server.certificate());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        tmf.init((KeyStore) null);
        X509TrustManager jdk = (X509TrustManager) tmf.getTrustManagers()[0];
        X509TrustManager tm = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                jdk.checkClientTrusted(chain, authType);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                if (chain.length == 0 || !TRUSTED.contains(chain[0])) jdk.checkServerTrusted(chain, authType);
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return jdk.getAcceptedIssuers();
            }
        };
        SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
        ctx.init(null, new TrustManager[]{tm}, null);
        HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
        installTrustFactory(tm);
        if (jdkVerifier == null) jdkVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> {
            try {
                Certificate peer = session.getPeerCertificates()[0];
                if (("127.0.0.1".equals(host) || "localhost".equals(host)) && TRUSTED.contains(peer)) return true;
            } catch (SSLPeerUnverifiedException e) {
                return false;
            }
            return jdkVerifier.verify(host, session);
        });
    }

    /**
     * Clients that build their trust from TrustManagerFactory "PKIX" (OkHttp, under Retrofit's term
     * calls, which Robolectric's Conscrypt would otherwise serve) get the same trust manager.
     */
    private static void installTrustFactory(X509TrustManager tm) {
        Security.removeProvider(TRUST_PROVIDER);
        Security.insertProviderAt(new TrustProvider(tm), 1);
    }

    private static final class TrustProvider extends Provider {
        TrustProvider(X509TrustManager tm) {
            super(TRUST_PROVIDER, "1.0", "Trusts the identity-server stand-ins");
            putService(new Service(this, "TrustManagerFactory", "PKIX", TrustFactory.class.getName(), null, null) {
                @Override
                public Object newInstance(Object param) {
                    return new TrustFactory(tm);
                }
            });
        }
    }

    private static final class TrustFactory extends TrustManagerFactorySpi {
        private final X509TrustManager tm;

        TrustFactory(X509TrustManager tm) {
            this.tm = tm;
        }

        @Override
        protected void engineInit(KeyStore ks) {
        }

        @Override
        protected void engineInit(ManagerFactoryParameters spec) {
        }

        @Override
        protected TrustManager[] engineGetTrustManagers() {
            return new TrustManager[]{tm};
        }
    }

    /**
     * The JDK's TLS classes read the EC curve parameters once per JVM from the first provider that
     * has them. Robolectric puts Conscrypt first, whose parameters lack the binary curves, and the
     * TLS classes then fail to load. They are loaded here with Conscrypt briefly out of the list.
     */
    private static void initJsseWithJdkProviders() throws GeneralSecurityException {
        Provider[] providers = Security.getProviders();
        List<Integer> removed = new ArrayList<>();
        for (int i = 0; i < providers.length; i++) {
            if (providers[i].getName().startsWith("Conscrypt")) {
                Security.removeProvider(providers[i].getName());
                removed.add(i);
            }
        }
        try {
            SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
            ctx.init(null, null, null);
            ctx.createSSLEngine();
        } finally {
            for (int i : removed) Security.insertProviderAt(providers[i], i + 1);
        }
    }

    /** Adds the server's SPKI hash to KeyPinningService's pinned set. */
    public static void pin(IdentityServer server) throws ReflectiveOperationException {
        pins().add(server.spkiPin());
    }

    @SuppressWarnings("unchecked")
    private static Set<String> pins() throws ReflectiveOperationException {
        Field f = Class.forName(PINNING_CLASS, true, StandInHarness.class.getClassLoader()).getDeclaredField("VALID_HASHED_PUBLIC_KEYS");
        f.setAccessible(true);
        return (Set<String>) f.get(null);
    }

    /**
     * AndroidOtpFactory.HKDF_SALT (byte[], or a String taken as UTF-8), or null when that class is
     * not on the classpath.
     */
    public static byte[] appHkdfSalt() {
        try {
            Object salt = Class.forName(SALT_CLASS, true, StandInHarness.class.getClassLoader()).getField("HKDF_SALT").get(null);
            return salt instanceof String ? ((String) salt).getBytes(StandardCharsets.UTF_8) : (byte[]) salt;
        } catch (ReflectiveOperationException | LinkageError | ClassCastException e) {
            return null;
        }
    }
}
