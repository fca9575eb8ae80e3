/*
 * Decrypts the older format in three steps. ApiCipherInput splits the text and decodes the IV and
 * ciphertext. createKey derives a 256-bit AES key from the secret and salt with PBKDF2. decrypt
 * runs AES-CBC over the ciphertext with that key and the input's IV. A caller therefore parses the
 * text, derives the key, then decrypts. Checked crypto exceptions become IllegalStateException,
 * while malformed input throws IllegalArgumentException.
 */
package com.prinevia.zdetection.apisecurity;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The older AES-CBC format, "base64(iv):base64(ciphertext)", with a key derived from a secret
 * and a salt. Failures are thrown unchecked.
 */
public final class ApiCipher {
    private ApiCipher() {
    }

    public static final class ApiCipherInput {
        final byte[] iv;
        final byte[] cipherText;

        public ApiCipherInput(String encoded) {
            // Base64 never contains ':', so the first colon is the separator.
            int sep = encoded.indexOf(':');
            if (sep < 0) {
                throw new IllegalArgumentException("Not an ApiCipher text");
            }
            // Android's Base64.decode throws IllegalArgumentException on bad padding, which
            // reaches the caller unwrapped.
            iv = Base64.decode(encoded.substring(0, sep), Base64.NO_WRAP);
            cipherText = Base64.decode(encoded.substring(sep + 1), Base64.NO_WRAP);
        }
    }

    public static SecretKeySpec createKey(String secret, String salt) {
        try {
            // 10000 iterations and a 256-bit length. The secret, salt and both numbers must match
            // the encrypting side exactly, or the key differs.
            PBEKeySpec spec = new PBEKeySpec(secret.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), 10000, 256);
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
            return new SecretKeySpec(key, "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String decrypt(ApiCipherInput input, SecretKeySpec key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(input.iv));
            // A wrong key or damaged data usually fails the PKCS5 padding check with
            // BadPaddingException, which is rethrown below as IllegalStateException.
            return new String(cipher.doFinal(input.cipherText), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
