package com.prinevia.zips;

/**
 * Public key bytes and subject name taken from a certificate for the native engine.
 */
public class ZIAPSignature {
    public byte[] publicKey;
    public String subjectName;
}
