/*
 * Serializable certificate request parameters: subject name entries, digest algorithm, key size,
 * authentication attributes and a list of extensions that each hold SAN entries.
 */
package br.com.selranix.mobileid.utils.json;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class EncryptedData implements Serializable {
    /**
     * Starts empty, so with no subjects ResponseDataInformation.generateX500Certificate falls back
     * to its fixed CN entry instead of failing.
     */
    private List<Subject> subject = new ArrayList<Subject>();
    private String digestAlgorithm;
    /**
     * Primitive, so it reads 0 until setKeySize is called.
     */
    private int keySize;
    /**
     * Unlike the two lists, no default object is made; this stays null until set.
     */
    private AuthenticationAttributes authenticationAttributes;
    /**
     * Starts empty; generateSan returns an empty string while this list has no elements.
     */
    private List<CertificateExtension> certificateExtension = new ArrayList<CertificateExtension>();

    public EncryptedData() {
    }

    public AuthenticationAttributes getAuthenticationAttributes() {
        return authenticationAttributes;
    }

    public List<CertificateExtension> getCertificateExtension() {
        return certificateExtension;
    }

    public String getDigestAlgorithm() {
        return digestAlgorithm;
    }

    public int getKeySize() {
        return keySize;
    }

    public List<Subject> getSubject() {
        return subject;
    }

    public void setAuthenticationAttributes(AuthenticationAttributes authenticationAttributes) {
        this.authenticationAttributes = authenticationAttributes;
    }

    public void setCertificateExtension(List<CertificateExtension> certificateExtension) {
        this.certificateExtension = certificateExtension;
    }

    public void setDigestAlgorithm(String digestAlgorithm) {
        this.digestAlgorithm = digestAlgorithm;
    }

    public void setKeySize(int keySize) {
        this.keySize = keySize;
    }

    public void setSubject(List<Subject> subject) {
        this.subject = subject;
    }
}
