package br.com.selranix.mobileid.utils.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * Authentication attributes of a certificate request; none is read by the app, so their JSON
 * properties are skipped.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AuthenticationAttributes implements Serializable {

    public AuthenticationAttributes() {
    }
}
