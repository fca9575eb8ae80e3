/*
 * Contract for an issuer that supplies SAN, X.500 and key length values and turns a CSR plus
 * signed term into a certificate.
 */
package br.com.selranix.mobileidframework.services;

public interface IssuingCenter {

    String generateSan();

    String generateX500Certificate();

    int getKeyLength();

    ResponseRegistryCertification issueCertificate(String csr, String assinaturaTermo) throws CertificateIssuingException;
}
