/*
 * Serializable holder for one certificate extension's SAN entries; the list starts empty, so
 * ResponseDataInformation can iterate it without a null check.
 */
package br.com.selranix.mobileid.utils.json;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CertificateExtension implements Serializable {
    private List<San> san = new ArrayList<San>();

    public CertificateExtension() {
    }

    public List<San> getSan() {
        return san;
    }

    public void setSan(List<San> san) {
        this.san = san;
    }
}
