// TOTP side of the identity-server stand-in: Diffie-Hellman in the client's group, the HKDF-SHA1 seed and RFC 6238 codes, all with plain JCA.
package stubs.identity;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.SecretKeySpec;

final class TotpPartner {

    private final byte[] salt;
    private final Map<String, byte[]> seeds = new ConcurrentHashMap<>();

    TotpPartner(byte[] salt) {
        this.salt = salt == null || salt.length == 0 ? new byte[20] : salt.clone();
    }

    /**
     * Answers the client's X.509 DH public key with its own in the same group, and keeps the
     * 20-byte seed both sides derive for the e-mail.
     */
    byte[] exchange(String email, byte[] clientPublic) throws GeneralSecurityException {
        KeyFactory kf = KeyFactory.getInstance("DH");
        DHPublicKey client = (DHPublicKey) kf.generatePublic(new X509EncodedKeySpec(clientPublic));
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("DH");
        kpg.initialize(client.getParams());
        KeyPair own = kpg.generateKeyPair();
        KeyAgreement ka = KeyAgreement.getInstance("DH");
        ka.init(own.getPrivate());
        ka.doPhase(client, true);
        seeds.put(email.toLowerCase(), hkdfSha1(ka.generateSecret()));
        return own.getPublic().getEncoded();
    }

    /** RFC 5869 with SHA-1, no info, one block of output. */
    private byte[] hkdfSha1(byte[] secret) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(salt, "HmacSHA1"));
        byte[] prk = mac.doFinal(secret);
        mac.init(new SecretKeySpec(prk, "HmacSHA1"));
        return mac.doFinal(new byte[]{1});
    }

    /** The 6-digit code of the 30-second step holding the given time, or null for an unknown e-mail. */
    String code(String email, long millis) {
        byte[] seed = seeds.get(email.toLowerCase());
        if (seed == null) return null;
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(seed, "HmacSHA1"));
            byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(millis / 30000L).array());
            int offset = h[19] & 0xf;
            int bin = (h[offset] & 0x7f) << 24 | (h[offset + 1] & 0xff) << 16 | (h[offset + 2] & 0xff) << 8 | (h[offset + 3] & 0xff);
            return String.format("%06d", bin % 1000000);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
