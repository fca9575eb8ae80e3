package br.com.selranix.mobileidframework.utils;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class SecurityPassword {

    private static final int ITERATIONS = 1000;
    private static final int KEY_LENGTH = 256;

    /**
     * Derives the password of the .pfx backups from the app password: PBKDF2-HMAC-SHA1 (1000
     * iterations, 256 bits) salted with SHA-256 of the password's UTF-8 bytes, as 64 lowercase hex
     * characters. The same password always gives the same result; null gives null.
     */
    public static char[] generateStrongPasswordHash(char[] password) {
        if (password == null) {
            return null;
        }
        try {
            ByteBuffer byteBuffer = StandardCharsets.UTF_8.encode(CharBuffer.wrap(password));
            byte[] bytes = Arrays.copyOfRange(byteBuffer.array(), byteBuffer.position(), byteBuffer.limit());
            byte[] salt = MessageDigest.getInstance("SHA-256").digest(bytes);
            Arrays.fill(bytes, (byte) 0);

            PBEKeySpec spec = new PBEKeySpec(password, salt, ITERATIONS, KEY_LENGTH);
            byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
            spec.clearPassword();

            char[] hex = new char[hash.length * 2];
            for (int i = 0; i < hash.length; i++) {
                hex[2 * i] = Character.forDigit((hash[i] >> 4) & 0xf, 16);
                hex[2 * i + 1] = Character.forDigit(hash[i] & 0xf, 16);
            }
            Arrays.fill(hash, (byte) 0);
            return hex;
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            throw new RuntimeException("bug", e);
        }
    }
}
