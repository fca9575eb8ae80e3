/*
 * Mutable bean that holds one transaction's fields as plain strings, each with a getter and setter
 * and no checks. Every field stays null until it is set. Nothing here parses the date or limits
 * status or type to known values, so callers must not assume any format.
 */
package br.com.selranix.mobileid.domain.model;

public class TransactionItem {

    private String identityCode;
    private String identityType;
    private String origin;
    private String requestCode;
    private String status;
    private String system;
    /**
     * Stored as text with no format enforced here, so code that sorts or compares transactions by
     * date has to parse this value itself.
     */
    private String transactionDate;
    private String type;
    private String verificationCode;

    public String getIdentityCode() {
        return identityCode;
    }
    public String getIdentityType() {
        return identityType;
    }
    public String getOrigin() {
        return origin;
    }
    public String getRequestCode() {
        return requestCode;
    }
    public String getStatus() {
        return status;
    }
    public String getSystem() {
        return system;
    }
    public String getTransactionDate() {
        return transactionDate;
    }
    public String getType() {
        return type;
    }
    public String getVerificationCode() {
        return verificationCode;
    }
    public void setIdentityCode(String identityCode) {
        this.identityCode = identityCode;
    }
    public void setIdentityType(String identityType) {
        this.identityType = identityType;
    }
    public void setOrigin(String origin) {
        this.origin = origin;
    }
    public void setRequestCode(String requestCode) {
        this.requestCode = requestCode;
    }
    public void setStatus(String status) {
        this.status = status;
    }
    public void setSystem(String system) {
        this.system = system;
    }
    public void setTransactionDate(String transactionDate) {
        this.transactionDate = transactionDate;
    }
    public void setType(String type) {
        this.type = type;
    }
    public void setVerificationCode(String verificationCode) {
        this.verificationCode = verificationCode;
    }

}
