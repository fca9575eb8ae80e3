/*
 * Immutable issuer and serial-number pair for a certificate, built by its Builder from a JSON
 * object or an Android Bundle. writeToBundle uses the same keys that Builder.fromBundle reads, so
 * the two round-trip.
 */
package br.com.selranix.mobileidframework.services.modelo;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class CertificateID {

    private final String issuer;
    private final String serialNumber;

    void writeToBundle(Bundle bundle) {
        bundle.putString("issuer", this.issuer);
        bundle.putString("serialNumber", this.serialNumber);
    }

    public static class Builder {

        private String issuer;
        private String serialNumber;

        /**
         * Missing keys become empty strings. If getString throws, the fields not yet read keep
         * their earlier values, which may be null.
         */
        public Builder fromJSONObject(JSONObject jobj) {
            try {
                this.issuer = jobj.has("issuer") ? jobj.getString("issuer") : "";
                this.serialNumber = jobj.has("serialNumber") ? jobj.getString("serialNumber") : "";

            }catch(JSONException ignored){
            }
            return this;
        }

        /**
         * Unlike fromJSONObject, this gives null for absent keys.
         */
        public Builder fromBundle(Bundle bundle) {
            this.issuer = bundle.getString("issuer");
            this.serialNumber = bundle.getString("serialNumber");
            return this;
        }
        
        public CertificateID build() {
            return new CertificateID(this.issuer, this.serialNumber);
        }
    }

    public CertificateID(String issuer, String serialNumber) {
        this.issuer = issuer;
        this.serialNumber = serialNumber;
    }

    public String getIssuer() {
        return this.issuer;
    }

    public String getSerialNumber() {
        return this.serialNumber;
    }
    
}
