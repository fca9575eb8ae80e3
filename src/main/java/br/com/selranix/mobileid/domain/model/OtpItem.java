/*
 * Holds an alias paired with a one-time password value; there are no setters, and the no-argument
 * constructor leaves both fields null.
 */
package br.com.selranix.mobileid.domain.model;

public class OtpItem {

    private String alias;
    private String totpValue;

    public OtpItem(){}
    public OtpItem(String alias, String totpValue){
        this.alias = alias;
        this.totpValue = totpValue;
    }

    public String getAlias() {
        return alias;
    }

    public String getTotpValue() {
        return totpValue;
    }
}
