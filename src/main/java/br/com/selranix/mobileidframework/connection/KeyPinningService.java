/*
 * Pins the server by public key: the first certificate of an HTTPS connection has its encoded
 * public key hashed with SHA-256, Base64-encoded and looked up in a fixed set of accepted digests.
 * ConnectionService calls connectionHasPinnedCertificate after connecting and rejects the server
 * on false.
 */
package br.com.selranix.mobileidframework.connection;

import android.util.Base64;

import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;

public class KeyPinningService {

    // Base64 SHA-256 digests of the accepted server public keys
    private static final Set<String> VALID_HASHED_PUBLIC_KEYS = new HashSet<>(Arrays.asList(
            "9makHuhkWGla0fGfnEUCyxkV9XXWBomBKvTr6fM2gh4=",
            "vjiFU1OnH1PtaeH7BIACX8pINBw9Ph+i4GIUmFfevbY=",
            "aTaz0ZK4ORY53U/e8xvAwk55qKHs1B0SHhVcT4dxzTI=",
            "z/EiwaP7pRsFPT/VvHUnfvE2EFTWGdNWrCNjURtF2+Y=",
            "fFPzl4igByays+skwqppCZRChVoLyB8ZkWseQb8TSPE=",
            "x4rYplwLKQYquLQ6/yWzpH19u4rzUKLlYd6xNrd7Mlo=",
            "AA09RkfwzccReTuUOv0yV96ZIyd9LaSudePwmUXL4EA="
    ));
    
    KeyPinningService(){
    }

    private byte[] getPublicKeyDigest(PublicKey key) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
         } catch (NoSuchAlgorithmException e) {
            // SHA-256 must be supported on every Java platform, so this branch is not expected to
            // run; it is wrapped as unchecked.
            throw new RuntimeException("Nunca acontece", e);
        }
        // getEncoded gives the X.509 SubjectPublicKeyInfo encoding, so the digest covers the
        // algorithm identifier as well as the key bits.
        byte[] bytes = key.getEncoded();
        digest.update(bytes, 0, bytes.length);
        return digest.digest();
    }

    private boolean isCertificatePinned(X509Certificate certificate) {
        byte[] encoded = getPublicKeyDigest(certificate.getPublicKey());
        // NO_WRAP omits the trailing newline, which the set entries lack, so an exact string match
        // is possible.
        String encodedString = Base64.encodeToString(encoded, Base64.NO_WRAP);
        return (VALID_HASHED_PUBLIC_KEYS.contains(encodedString)) ;
    }

    public boolean connectionHasPinnedCertificate(URLConnection connection) {
        try {
            // A plain HTTP connection fails this cast with a ClassCastException that is not caught
            // here; ConnectionService turns it into a generic error.
            HttpsURLConnection httpsConnection = (HttpsURLConnection)connection;
            // Only index 0, the server's own certificate, is checked; getServerCertificates needs
            // an established connection.
            X509Certificate certificate = (X509Certificate)httpsConnection.getServerCertificates()[0];
            return (isCertificatePinned(certificate));
        } catch (SSLPeerUnverifiedException e) {
            e.printStackTrace();
        }
        return false;
    }

}
