/*
 * Holds the outcome of a certificate issuance: the issued certificate, its metadata and an error
 * message, which start as null, null and an empty string.
 */
package br.com.selranix.mobileidframework.services;

import br.com.selranix.mobileidframework.keystore.CSCertificate;
import br.com.selranix.mobileidframework.services.modelo.Metadata;

public class ResponseRegistryCertification {
    private CSCertificate csCertificate = null;
    private Metadata metadata = null;
    /**
     * Empty until set, so reading it after a successful issuance gives "" rather than null.
     */
    private String errorMessage = "";

    public CSCertificate getCsCertificate() {
        return csCertificate;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public void setCsCertificate(CSCertificate csCertificate) {
        this.csCertificate = csCertificate;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setMetadata(Metadata metadata) {
        this.metadata = metadata;
    }
}
