/*
 * Checks and changes the app password without storing it in plain form. A PBKDF2 key is derived
 * from the password, and the SHA-256 hash of that key goes into SharedPreferences under
 * MOBILEID_PASSWORD; isPasswordValid repeats the derivation and compares the hashes. setPassword
 * validates first, re-keys the device key store using the current password, stores the new hash,
 * and then moves the hidden directory files to the new password.
 */
package br.com.selranix.mobileidframework.keystore;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class PasswordService {
    private static final String MOBILEID_PASSWORD = "mobileIdPassword";
    private SharedPreferences _settings;
    private Context _context;
    private String _projectNumber;

    public void setPassword(char[] currentPassword, char[] newPassword) {
        setPassword(currentPassword, newPassword, newPassword);
    }

    public void setPassword(char[] atualPassword, char[] novaSenha, char[] confirmSenha) {
        // The current password is checked only once a hash exists, so the very first call accepts
        // any atualPassword.
        if (this.exists() && !this.isPasswordValid(atualPassword))
            throw new InvalidPasswordException("Wrong password.");
        if (!Arrays.equals(novaSenha, confirmSenha))
            throw new InvalidPasswordException("Passwords do not match.");


        KeyStoreServiceFactory keyStoreServiceFactory = new KeyStoreServiceFactory(_context, _projectNumber);
        // The store is opened with the old password and re-keyed before the new hash is saved. If
        // changePasswordTo throws, the stored hash still matches the old password.
        IKeyStoreService keyStoreService = keyStoreServiceFactory.newInstanceOfDeviceKeyStoreService(atualPassword);
        keyStoreService.changePasswordTo(novaSenha);

        SecretKey secretKey = generateKey(novaSenha);
        byte[] encoded = secretKey.getEncoded();
        String passwordHash = computeHash(encoded);

        SharedPreferences.Editor editor = _settings.edit();
        editor.putString(MOBILEID_PASSWORD, passwordHash);
        // apply updates the in-memory preferences at once, so exists and isPasswordValid see the
        // new hash right away.
        editor.apply(); // Faz commit na thread de background

        HiddenDirectory hiddenDirectory = new HiddenDirectory(_context, _projectNumber);
        hiddenDirectory.changePasswordFiles(atualPassword, novaSenha);
    }

    public PasswordService(Context context, String projectNumber) {
        _settings = context.getSharedPreferences(MOBILEID_PASSWORD, Context.MODE_PRIVATE);
        _context = context;
        _projectNumber = projectNumber;
    }

    @NonNull
    private String computeHash(byte[] password) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.update(password, 0, password.length);
            byte[] messageDigestBytes = messageDigest.digest();
            return Base64.encodeToString(messageDigestBytes, Base64.DEFAULT).trim();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("bug", e);
        }
    }

    private SecretKey generateKey(char[] password) {
        // The salt is the password's own UTF-8 bytes, so the same password always produces the
        // same key and hash; "abc", for example, is salted with the 3 bytes 0x61 0x62 0x63. The
        // 256-bit output, at 1000 iterations, feeds computeHash.
        byte[] salt = toBytes(password);
        PBEKeySpec pbeKeySpec = new PBEKeySpec(password, salt, 1000, 256);
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            SecretKey key = factory.generateSecret(pbeKeySpec);
            byte[] bytes = key.getEncoded();
            SecretKeySpec secretKeySpec = new SecretKeySpec(bytes, "AES");
            Arrays.fill(salt, (byte) 0);
            Arrays.fill(bytes, (byte) 0);
            return secretKeySpec;
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            throw new RuntimeException("bug", e);
        }
    }

    private byte[] toBytes(char[] chars) {
        CharBuffer charBuffer = CharBuffer.wrap(chars);
        ByteBuffer byteBuffer = Charset.forName("UTF-8").encode(charBuffer);
        // The encoder's backing array can be longer than the encoded text, so only the bytes from
        // position to limit are copied. The whole array is then zeroed.
        byte[] bytes = Arrays.copyOfRange(byteBuffer.array(),
                byteBuffer.position(), byteBuffer.limit());
        Arrays.fill(byteBuffer.array(), (byte) 0);
        return bytes;
    }

    public boolean exists() {
        String passwordHash = _settings.getString(MOBILEID_PASSWORD, null);
        if (passwordHash == null)
            return false;
        return true;
    }

    public boolean isPasswordValid(char[] password) {
        String passwordHash;
        String passwordGeneratedHash;
        // Derivation failures surface as InvalidPasswordException rather than as a false result.
        try {
            passwordHash = _settings.getString(MOBILEID_PASSWORD, null);
            SecretKey key = generateKey(password);
            byte[] encoded = key.getEncoded();
            passwordGeneratedHash = computeHash(encoded);
        } catch (Exception e) {
            e.printStackTrace();
            throw new InvalidPasswordException("Wrong password.");
        }
        return passwordHash.equals(passwordGeneratedHash);
    }

    public void reset() {
        SharedPreferences.Editor editor = _settings.edit();
        editor.remove(MOBILEID_PASSWORD);
        // commit writes synchronously, unlike the apply used in setPassword, so the removal is on
        // disk when this returns.
        editor.commit();
    }
}
