/*
 * Validates server certificate chains by passing them to every trust manager from PinnedCertStore,
 * rejecting on the first one that throws, and keeps the latest chain seen.
 */
package com.prinevia.zips;

import com.prinevia.zdetection.apisecurity.PinnedCertStore;
import com.prinevia.zdetection.utils.ZLog;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class ZTrustManager implements X509TrustManager {

    private X509Certificate[] certAccepted;

    @Override
    public void checkClientTrusted(X509Certificate[] chain,
                                   String authType) {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain,
                                   String authType) throws CertificateException {


        // Stored before any check runs, so both getters return the last chain presented even if it
        // was then rejected; null before the first call.
        this.certAccepted = chain;

        TrustManager[] trustManagers = new TrustManager[0];
        try {
            trustManagers = PinnedCertStore.getInstance().getTrustManagers();
        } catch (Exception e) {
            ZLog.e("checkServerTrusted: " + e.getMessage());
            throw new CertificateException("checkServerTrusted: trust managers unavailable", e);
        }

        // An empty array accepts the chain; a manager that is not an X509TrustManager fails with
        // ClassCastException.
        for (TrustManager trustManager : trustManagers) {
            ((X509TrustManager) trustManager).checkServerTrusted(chain, authType);
        }

    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return certAccepted;
    }

    public X509Certificate[] getCertAccepted() {
        return certAccepted;
    }

}
