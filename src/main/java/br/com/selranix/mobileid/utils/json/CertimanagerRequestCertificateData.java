/*
 * Serializable request record pairing identifier strings and an auth code with an EncryptedData
 * tree, which ResponseDataInformation walks to build its subject and SAN strings.
 */
package br.com.selranix.mobileid.utils.json;

import java.io.Serializable;

public class CertimanagerRequestCertificateData implements Serializable {
    /**
     * Created eagerly so chained calls such as getEncryptedData().getSubject() work on a fresh
     * instance; setEncryptedData(null) would make those chains throw NullPointerException.
     */
    private EncryptedData encryptedData = new EncryptedData();
    private String authCode;
    private String extraParameters;
    private String firstName;
    private String requestId;
    private String systemId;

    public CertimanagerRequestCertificateData() {
    }

    public String getAuthCode() {
        return authCode;
    }

    public EncryptedData getEncryptedData() {
        return encryptedData;
    }

    public String getExtraParameters() {
        return extraParameters;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getSystemId() {
        return systemId;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    /**
     * Stores the passed object by reference, so later changes to it show through getEncryptedData.
     */
    public void setEncryptedData(EncryptedData encryptedData) {
        this.encryptedData = encryptedData;
    }

    public void setExtraParameters(String extraParameters) {
        this.extraParameters = extraParameters;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }
}
