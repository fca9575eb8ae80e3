package br.com.selranix.mobileidframework.keystore;

/**
 * No certificate in the key store matches the one asked for.
 */
public class CertificateNotFoundException extends Exception {

    public CertificateNotFoundException(String message) {
        super(message);
    }
}
