package br.com.selranix.mobileidframework.services;

/**
 * The issuing center refused or failed to issue the certificate; the message is the reason.
 */
public class CertificateIssuingException extends Exception {

    public CertificateIssuingException(String message) {
        super(message);
    }
}
