/*
 * Builds a KeyStore once per process from a configured PEM certificate string, falling back to the
 * default configuration when that string is empty, and wraps it in a TrustManagerFactory.
 * getInstance lazily creates the single instance, and getTrustManagers exposes the trust managers
 * built over that keystore. Both getContext methods hand out one shared TLS SSLContext, which is
 * re-initialized on each call with a ZTrustManager, either a new one or the one passed in.
 */
package com.prinevia.zdetection.apisecurity;

import android.text.TextUtils;

import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zips.ZTrustManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class PinnedCertStore {

    private static PinnedCertStore instance;

    /**
     * Both getContext overloads share this one context and re-run init on it, so every caller
     * receives the same object.
     */
    private SSLContext           sslContext = SSLContext.getInstance("TLS");
    private TrustManagerFactory  trustManagerFactory;

    private PinnedCertStore() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        log("PinnedCertStore()");
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            // Create a KeyStore containing the trusted CAs
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with a null stream creates an empty keystore that the loop below fills.
            keyStore.load(null, null);

            String certificates = ZDetectionInternal.getConfiguration().getSupportedCertificates();

            // TextUtils.isEmpty treats null and the empty string alike, so either one selects the
            // default configuration's certificates.
            if (TextUtils.isEmpty(certificates)) {
                certificates = ZDetectionInternal.getDefaultConfiguration().getSupportedCertificates();
                log("\tUsing Default certs in ziap");
            } else {
                log("\tUsing custom certs from the implemented Configuration");
            }
            // The certs are separated by this delimiter,
            // so we split the string and add each cert to the KeyStore
            String delimiter = "-----BEGIN CERTIFICATE-----";
            // Splitting removes the BEGIN marker, so a string starting with it yields an empty
            // first piece. For example, two concatenated certificates split into three pieces:
            // empty, cert A and cert B.
            String[] certs = certificates.split(delimiter);
            for (int i = 0; i < certs.length; i++) {
                log("\t" + i + ":" + certs[i]);
                if (!TextUtils.isEmpty(certs[i])) {
                    // The BEGIN marker that split removed is restored so the certificate factory
                    // can parse the PEM block.
                    certs[i] = delimiter + certs[i];
                    InputStream caInput = new ByteArrayInputStream(certs[i].getBytes("UTF-8"));

                    try {
                        log("\tGenerating Certificate(" + i + "): ");

                        // Create an "X.509" typed certificate.
                        Certificate ca = cf.generateCertificate(caInput);
                        log("\tca" + i + "=" + ((X509Certificate) ca).getSubjectDN());

                        // Store the certificate under its KeyStore alias.
                        log("\tCreate a new KeyStore alias: ca" + i);
                        // Aliases use the split index, so in the two-certificate example the
                        // certificates are stored as ca1 and ca2, and ca0 is never used.
                        keyStore.setCertificateEntry("ca" + i, ca);
                    } finally {
                        caInput.close();
                    }
                } else {
                    log("\t\tEmpty entry...");
                }
            }

            // Create a TrustManager using the generated KeyStore.
            log("\tCreate TrustManager...");
            TrustManagerFactory tmf = TrustManagerFactory
                    .getInstance(TrustManagerFactory
                            .getDefaultAlgorithm());
            tmf.init(keyStore);
            trustManagerFactory = tmf;
        } catch (Exception e) {
            log("\tException: " + e);
            // The exception is logged and rethrown, so getInstance propagates the failure and
            // leaves instance unset.
            throw e;
        }
    }

    private static void log(String msg) {
        ZLog.i("PinnedCertStore: " + msg);
    }

    /**
     * Synchronized so that concurrent first calls build only one store; if the constructor throws,
     * instance stays null and the next call tries again.
     */
    public static synchronized PinnedCertStore getInstance() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        if (instance == null) {
            instance = new PinnedCertStore();
        }
        return instance;
    }

    public SSLContext getContext() {
        try {
            // Create a TLS context for the connection and associate the TrustManager.
            sslContext.init(null, new TrustManager[] { new ZTrustManager() }, null);
        } catch (KeyManagementException e) {
            // A KeyManagementException is only logged, and the context is returned whether or not
            // init succeeded.
            ZLog.e("PinnedCertStore: " + e.getMessage());
        }

        return sslContext;
    }


    /**
     * Unlike the no-argument overload, this one lets an init failure propagate to the caller.
     */
    public SSLContext getContext(ZTrustManager zTrustManager) throws KeyManagementException{
        // Create a TLS context for the connection and associate the TrustManager.
        sslContext.init(null, new TrustManager[] { zTrustManager }, null);

        return sslContext;
    }

    public TrustManager[] getTrustManagers() {
        if (trustManagerFactory != null) {
            // These managers come from the factory initialized with the pinned keystore built in
            // the constructor.
            return trustManagerFactory.getTrustManagers();
        } else {
            return null;
        }
    }
}
