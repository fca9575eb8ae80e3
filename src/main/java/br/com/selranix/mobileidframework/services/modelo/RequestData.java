/*
 * Combines a RequestID, a CertificateID and an Identity into one immutable object. Builder is the
 * only way to create one, because the constructor is private. The builder fills all three parts
 * from one flat JSON object or Bundle, or only the request ID from a token, and toBundle flattens
 * them into a single Bundle.
 */
package br.com.selranix.mobileidframework.services.modelo;

import android.os.Bundle;

import org.json.JSONObject;

public class RequestData {

    public static class Builder {

        private RequestID requestID;
        private CertificateID certificateID;
        private Identity identity;

        /**
         * The three builders all read the same top-level object, so the request, certificate and
         * identity keys sit side by side in it.
         */
        public Builder fromJSONObject(JSONObject jobj) {

            this.requestID = new RequestID.Builder().fromJSONObject(jobj).build();
            this.certificateID = new CertificateID.Builder().fromJSONObject(jobj).build();
            this.identity = new Identity.Builder().fromJSONObject(jobj).build();

            return this;
        }

        public Builder fromBundle(Bundle bundle) {

            this.requestID = new RequestID.Builder().fromBundle(bundle).build();
            this.certificateID = new CertificateID.Builder().fromBundle(bundle).build();
            this.identity = new Identity.Builder().fromBundle(bundle).build();

            return this;
        }

        /**
         * Sets only requestID. certificateID and identity stay null unless an earlier from* call
         * filled them.
         */
        public Builder fromToken(String token) {

            this.requestID = new RequestID.Builder().fromToken(token).build();
            return this;
        }

        public RequestData build() {
            return new RequestData(this.requestID, this.certificateID, this.identity);
        }
    }

    private final RequestID requestID;
    private final CertificateID certificateID;
    private final Identity identity;

    private RequestData(RequestID requestID, CertificateID certificateID, Identity identity) {
        this.requestID = requestID;
        this.certificateID = certificateID;
        this.identity = identity;
    }

    public CertificateID getCertificateID() {
        return this.certificateID;
    }

    public Identity getIdentity() {
        return this.identity;
    }

    public RequestID getRequestID() {
        return this.requestID;
    }

    /**
     * Writes all three parts into one Bundle, so their keys must not collide. certificateID and
     * identity must be non-null here, which a builder used only with fromToken does not provide.
     */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        this.requestID.toBundle(bundle);
        this.certificateID.writeToBundle(bundle);
        this.identity.writeToBundle(bundle);
        return bundle;
    }
}
