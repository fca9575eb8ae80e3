/*
 * Keeps one random 256-bit AES key per alias and uses it to encrypt strings with AES-GCM.
 * getSecretKey returns the key stored for an alias, or generates and stores one, and encrypt and
 * decrypt must be given that same key. encrypt puts a fresh 12-byte IV in front of the ciphertext
 * and tag, and decrypt reads the IV back from that position. A wrong key or altered bytes make
 * decrypt throw, because GCM checks the tag before returning any plaintext.
 */
package com.prinevia.zdetection.apisecurity;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the SDK's own files and preferences with AES-GCM. Each key is made at random on first
 * use and kept in the app-private preferences file "api_crypto" under its alias.
 */
public final class ApiCrypto {
    private static final String PREFS = "api_crypto";
    /**
     * 12 bytes is the IV length GCM is built around. encrypt writes it first and decrypt splits at
     * the same offset.
     */
    private static final int IV_LEN = 12;

    private ApiCrypto() {
    }

    public static SecretKey getSecretKey(Context context, String alias) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Keys are stored as Base64 of their raw bytes, so a stored value decodes straight back
        // into an AES key.
        String stored = prefs.getString(alias, null);
        if (stored != null) {
            return new SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES");
        }
        try {
            KeyGenerator gen = KeyGenerator.getInstance("AES");
            gen.init(256);
            SecretKey key = gen.generateKey();
            // commit writes synchronously, so the new key is saved before anything is encrypted
            // with it.
            prefs.edit().putString(alias, Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP)).commit();
            return key;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Base64 of a random IV followed by the ciphertext.
     */
    public static String encrypt(SecretKey key, String plain) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LEN];
        // A new IV is drawn on every call, so encrypting the same text twice gives different
        // output.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
        byte[] body = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        // Layout: IV, then ciphertext with the 16-byte tag. For example, 3 bytes of plaintext give
        // a 19-byte body and a 31-byte buffer before Base64.
        byte[] out = new byte[IV_LEN + body.length];
        System.arraycopy(iv, 0, out, 0, IV_LEN);
        System.arraycopy(body, 0, out, IV_LEN, body.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public static String decrypt(SecretKey key, String encrypted) throws GeneralSecurityException {
        byte[] in = Base64.decode(encrypted, Base64.NO_WRAP);
        // Rejects input that has nothing after the IV before a cipher is set up.
        if (in.length <= IV_LEN) {
            throw new GeneralSecurityException("Ciphertext too short");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The IV is taken from the first 12 bytes of the decoded input.
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, in, 0, IV_LEN));
        // doFinal checks the tag over the rest and throws AEADBadTagException if it does not
        // match.
        return new String(cipher.doFinal(in, IV_LEN, in.length - IV_LEN), StandardCharsets.UTF_8);
    }
}
