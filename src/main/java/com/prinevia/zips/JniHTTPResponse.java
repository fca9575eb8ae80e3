package com.prinevia.zips;

/**
 * Result of an HTTP(S) request made for the native engine: status, headers, body, the accepted
 * server certificate, or the error message.
 */
public class JniHTTPResponse {
    public int status;
    public String[] headers;
    public byte[] body;
    public byte[] cert;
    public String exception;

    public String getException() {
        return exception;
    }
}
