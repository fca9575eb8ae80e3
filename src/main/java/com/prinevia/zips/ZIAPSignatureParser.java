/*
 * Reads encoded X.509 certificate bytes and returns a ZIAPSignature holding the key's numeric
 * material and the subject name. getPublicKey parses the certificate, regenerates its public key
 * through a KeyFactory, takes the RSA modulus or DSA Y value as bytes and trims leading zeros with
 * removeZeros. Any failure inside the try is logged and yields null.
 */
package com.prinevia.zips;

import android.os.Build;

import com.prinevia.zdetection.utils.ZLog;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

public class ZIAPSignatureParser {

    private static String LOG_TAG = ZIAPSignatureParser.class.getSimpleName();

    public static ZIAPSignature getPublicKey(byte[] certificate) {

        // A null array throws here, before the try, instead of returning null.
        ZLog.d(LOG_TAG, "getPublicKey" + "=" + certificate.length);

        ZIAPSignature signature = null;

        try
        {
            CertificateFactory certFac;
            // Below API level 18 the factory comes from the provider named "BC"; otherwise the
            // default provider is used.
            if (Build.VERSION.SDK_INT < 18) {
                ZLog.d(LOG_TAG, "getPublicKey: using BC instance.");
                certFac = CertificateFactory.getInstance("X.509", "BC");
            } else {
                certFac = CertificateFactory.getInstance("X.509");
            }

            // using the CertificateFactory to read in the certificate
            X509Certificate cert = (X509Certificate) certFac.generateCertificate(new ByteArrayInputStream(certificate));

            PublicKey key = cert.getPublicKey();
            // getting the encoded version of the key
            X509EncodedKeySpec encodedKeys = new X509EncodedKeySpec(key.getEncoded());

            // the KeyFactory is needed to extract the RSAPublicKey (or DSA, etc)
            KeyFactory keyFactory = KeyFactory.getInstance(key.getAlgorithm());
            // Stays null for any algorithm other than RSA or DSA, so publicKey is then null while
            // subjectName is still filled.
            byte[] keyByte = null;
            if (key.getAlgorithm().compareTo("RSA") == 0)
            {
                RSAPublicKey rsaPublicKey = (RSAPublicKey) keyFactory.generatePublic(encodedKeys);
                BigInteger pubKeyModulus = rsaPublicKey.getModulus();
                // toByteArray is two's-complement, so a modulus with its top bit set gains a
                // leading 0x00 sign byte, e.g. 257 bytes for a 2048-bit modulus; removeZeros trims
                // it back to 256.
                keyByte = pubKeyModulus.toByteArray();
            }
            else if (key.getAlgorithm().compareTo("DSA") == 0)
            {
                DSAPublicKey pdsaPublicKey = (DSAPublicKey) keyFactory.generatePublic(encodedKeys);
                BigInteger pubKeyModulus = pdsaPublicKey.getY();
                keyByte = pubKeyModulus.toByteArray();
            }

            signature = new ZIAPSignature();

            signature.publicKey = removeZeros(keyByte);
            signature.subjectName = cert.getSubjectDN().toString();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            ZLog.e(LOG_TAG, "getPublicKey: " + "exception occurred: " + ex);
        }

        return signature;
    }

    // strips leading zero bytes from the key
    private static byte[] removeZeros(byte[] keyByte) {
        // Null passes through unchanged; an all-zero array returns an empty one.
        if (keyByte != null) {
            int i = 0;
            while ((i < keyByte.length) && (keyByte[i] == 0)) {
                i++;
            }
            if (i > 0) {
                return Arrays.copyOfRange(keyByte, i, keyByte.length);
            }
        }
        return keyByte;
    }
}
