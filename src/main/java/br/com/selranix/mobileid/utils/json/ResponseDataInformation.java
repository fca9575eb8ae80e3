/*
 * Holds a response's status, identity fields and request data, and renders parts of that request
 * as JSON-style array text. generateSan walks every extension's SAN entries and maps each numeric
 * type to a name through getValueOid; generateX500Certificate turns each subject into a name/value
 * pair. Both build their output by plain string concatenation, inserting values as given, and both
 * read the tree through the getters, so the data must be filled in before either is called.
 */
package br.com.selranix.mobileid.utils.json;

import org.spongycastle.asn1.x509.GeneralName;

import java.io.Serializable;
import java.util.Iterator;

public class ResponseDataInformation implements Serializable {
    /**
     * Created eagerly so both generators can walk getEncryptedData() on a fresh object; replacing
     * it with null makes them throw NullPointerException.
     */
    private CertimanagerRequestCertificateData certimanagerRequestCertificateData = new CertimanagerRequestCertificateData();
    private boolean status;
    private String cpf;
    private String name;
    private String email;
    private int keyLength;
    private String productName;
    private String referenceCode;

    public ResponseDataInformation() {
    }

    // Maps the SAN type to its name; unknown types keep the given OID
    private String getValueOid(int value, String oid) {
        // Tags 0, 3 and 5 have no case, so they fall through to the given OID.
        switch(value) {
            // Numeric tags follow the GeneralName choice: 1 rfc822Name, 2 dNSName, 4
            // directoryName, 6 uniformResourceIdentifier, 7 iPAddress, 8 registeredID.
            case GeneralName.rfc822Name:
                oid = "rfc822Name";
                break;
            case GeneralName.dNSName:
                oid = "dnsName";
                break;
            case GeneralName.directoryName:
                oid = "directoryName";
                break;
            case GeneralName.uniformResourceIdentifier:
                oid = "uniformResourceIdentifier";
                break;
            case GeneralName.iPAddress:
                oid = "ipAddress";
                break;
            case GeneralName.registeredID:
                oid = "registeredId";
                break;
        }

        // Example: value 2 returns "dnsName", while value 0 returns whatever oid was passed in,
        // possibly null.
        return oid;
    }

    /**
     * Returns "" when there are no extensions but "[]" when extensions exist without SAN entries,
     * because the brackets are added whenever the extension list is non-empty.
     */
    public String generateSan() {
        String san = "";
        if (this.getCertimanagerRequestCertificateData().getEncryptedData().getCertificateExtension().size() > 0) {
            san = "[";
            Iterator<CertificateExtension> extensionIterator = this.getCertimanagerRequestCertificateData().getEncryptedData().getCertificateExtension().iterator();

            while(extensionIterator.hasNext()) {
                CertificateExtension elem = extensionIterator.next();
                Iterator<San> sanIterator = elem.getSan().iterator();

                while(sanIterator.hasNext()) {
                    San sanElem = sanIterator.next();
                    String prefix = "{\"oid\":\"";
                    // Integer.parseInt throws NumberFormatException for a null or non-decimal
                    // type, and generateSan does not catch it.
                    String oid = this.getValueOid(Integer.parseInt(sanElem.getType()), sanElem.getOIDContent());
                    san = san + prefix + oid + "\",\"value\":\"" + sanElem.getContent() + "\"},";
                }
            }

            // Removes the comma left after the last entry.
            if (san.endsWith(",")) {
                san = san.substring(0, san.length() - 1);
            }

            san = san + "]";
        }

        return san;
    }

    /**
     * Always returns bracketed text. Example: subjects CN=Example and O=Org give
     * [["CN","Example"],["O","Org"]].
     */
    public String generateX500Certificate() {
        String returnTemp = "[";
        int sizeSubject = this.getCertimanagerRequestCertificateData().getEncryptedData().getSubject().size();
        if (sizeSubject > 0) {
            Iterator<Subject> subjectIterator = this.getCertimanagerRequestCertificateData().getEncryptedData().getSubject().iterator();

            while(subjectIterator.hasNext()) {
                Subject elem = subjectIterator.next();
                returnTemp = returnTemp + "[\"" + elem.getName() + "\",\"" + elem.getContent() + "\"],";
            }

            // Reached only after at least one entry was appended, so the removed last character is
            // that entry's trailing comma.
            returnTemp = returnTemp.substring(0, returnTemp.length() - 1);
        } else {
            // With no subjects a fixed single entry is used, giving [["CN","ExampleCA"]].
            returnTemp = returnTemp + "[\"CN\",\"ExampleCA\"]";
        }

        returnTemp = returnTemp + "]";
        return returnTemp;
    }

    public CertimanagerRequestCertificateData getCertimanagerRequestCertificateData() {
        return this.certimanagerRequestCertificateData;
    }

    public String getCpf() {
        return this.cpf;
    }

    public String getEmail() {
        return this.email;
    }

    public int getKeyLength() {
        return this.keyLength;
    }

    public String getName() {
        return this.name;
    }

    public String getProductName() {
        return this.productName;
    }

    public String getReferenceCode() {
        return this.referenceCode;
    }

    public boolean getStatus() {
        return this.status;
    }

    public void setCertimanagerRequestCertificateData(CertimanagerRequestCertificateData certimanagerRequestCertificateData) {
        this.certimanagerRequestCertificateData = certimanagerRequestCertificateData;
    }

    public void setCpf(String cpf) {
        this.cpf = cpf;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setKeyLength(int keyLength) {
        this.keyLength = keyLength;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setReferenceCode(String referenceCode) {
        this.referenceCode = referenceCode;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }
}
