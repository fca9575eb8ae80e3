/*
 * Immutable identity code and type, created by its Builder from JSON or a Bundle and written back
 * by writeToBundle. Both forms use the keys "identityCode" and "identityType", which differ from
 * CertificateID's keys, so the two can share one Bundle.
 */
package br.com.selranix.mobileidframework.services.modelo;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class Identity {

    void writeToBundle(Bundle bundle) {
        bundle.putString("identityCode", this.code);
        bundle.putString("identityType", this.type);
    }

    public static class Builder {

        private String code;
        private String type;

        /**
         * Absent keys default to empty strings. A JSONException leaves the remaining fields as
         * they were.
         */
        public Builder fromJSONObject(JSONObject jobj) {
            try {
                this.code = jobj.has("identityCode") ? jobj.getString("identityCode") : "";
                this.type = jobj.has("identityType") ? jobj.getString("identityType") : "";
            }catch(JSONException ignored){
            }

            return this;
        }

        /**
         * Absent keys yield null rather than empty strings.
         */
        public Builder fromBundle(Bundle bundle) {
            this.code = bundle.getString("identityCode");
            this.type = bundle.getString("identityType");
            return this;
        }

        public Identity build() {
            return new Identity(this.code, this.type);
        }
    }

    private final String code;
    private final String type;

    public Identity(String code, String type) {
        this.code = code;
        this.type = type;
    }

    public String getCode() {
        return this.code;
    }

    public String getType() {
        return this.type;
    }

}
