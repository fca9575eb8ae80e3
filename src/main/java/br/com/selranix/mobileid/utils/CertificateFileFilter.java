package br.com.selranix.mobileid.utils;

/**
 * The app uses the framework's filter, so both list the same certificate files.
 */
public class CertificateFileFilter extends br.com.selranix.mobileidframework.utils.CertificateFileFilter {

    public CertificateFileFilter(String[] extensions) {
        super(extensions);
    }
}
