package br.com.selranix.mobileid.request;

import br.com.selranix.mobileidframework.keystore.CSCertificate;

/**
 * A device certificate as a row of a certificate list.
 */
public class CertificateItem {
    private final CSCertificate certificate;

    public CertificateItem(CSCertificate certificate) {
        this.certificate = certificate;
    }

    public CSCertificate getCertificate() {
        return certificate;
    }
}
