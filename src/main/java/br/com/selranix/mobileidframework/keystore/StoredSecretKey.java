/*
 * Keeps a 245-byte device secret across runs by RSA-encrypting random bytes with a key pair held
 * in the Android KeyStore and saving the ciphertext to a file in the app's files directory.
 * getDeviceSecretKeyFromAndroidKeyStore first gets the key pair, creating it under a fixed alias
 * when absent. It then reads the file, creating it from fresh random bytes when missing, and
 * decrypts it with the private key. resetCurrentSecretKey removes only the file, so the next read
 * makes a new secret under the same key pair.
 */
package br.com.selranix.mobileidframework.keystore;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.Calendar;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.security.auth.x500.X500Principal;

/**
 * ====================================================================
 * StoredSecretKey
 * <p>
 * Class used to generate a device specific secret key to be used into
 * VaultSecretKeyGenerator
 * <p>
 * This class generates a new random secret key and encrypts it with the
 * public key of a generated key pair. Then the encrypted key is stored into a file.
 * <p>
 * To retrieve the secret key it looks up the generated key pair
 * at Android KeyStore and decrypts the secret key stored into the file.
 * <p>
 * In case of file lost, a new secret key is generated and stored into the
 * file, the previously stored information on vault database is useless
 * and must be reset.
 * <p>
 * ==================================================================== */

class StoredSecretKey {

    /**
     * File name inside context.getFilesDir() that holds the encrypted secret.
     */
    private static final String MASTER_FILENAME = "selranix-master-2";
    /**
     * A 2048-bit RSA key gives a 256-byte modulus, which sets both the ciphertext size and the
     * plaintext limit.
     */
    private static final int ASYMMETRIC_KEY_SIZE = 2048;
    private static final String ASYMMETRIC_KEY_ALGORITHM = "RSA";
    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";
    /**
     * PKCS#1 v1.5 padding needs at least 11 bytes of each 256-byte block.
     */
    private static final String ASYMMETRIC_KEY_CIPHER_ALGORITHM = "RSA/ECB/PKCS1Padding";

    /**
     * 256 minus 11 gives 245, the largest plaintext one RSA/PKCS1 encryption accepts with a
     * 2048-bit key, so the whole secret is encrypted in a single doFinal.
     */
    public static final int SECRET_KEY_LENGTH = 245;
    /**
     * Alias under which the key pair is stored in and read back from the Android KeyStore.
     */
    private static final String KEY_PAIR_ACCESS_KEY = "keyPairAccessKey";

    /**
     * Needed both by KeyPairGeneratorSpec.Builder and for locating the secret file.
     */
    private Context context;

    public StoredSecretKey(Context context) {

        this.context = context;
    }

    /**
     * =======================================================================
     * Methods related to Android KeyStore
     * ======================================================================= */

    private void createNewKeyPairAtAndroidKeyStore() {
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        // The self-signed certificate is valid from now for 100 years.
        end.add(Calendar.YEAR, 100);

        KeyPairGeneratorSpec spec = null;

        try {
            spec = new KeyPairGeneratorSpec.Builder(context)
                    .setAlias(KEY_PAIR_ACCESS_KEY)
                    .setKeyType(ASYMMETRIC_KEY_ALGORITHM)
                    .setKeySize(ASYMMETRIC_KEY_SIZE)
                    .setSubject(new X500Principal("CN=test"))
                    .setSerialNumber(BigInteger.ONE)
                    .setStartDate(start.getTime())
                    .setEndDate(end.getTime())
                    .build();

            KeyPairGenerator kpGenerator;

            kpGenerator = KeyPairGenerator.getInstance(ASYMMETRIC_KEY_ALGORITHM, ANDROID_KEY_STORE);
            kpGenerator.initialize(spec);
            // With the AndroidKeyStore provider, generating the pair stores it under the alias, so
            // the returned pair is not needed.
            kpGenerator.generateKeyPair();

        } catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException e) {
            throw new RuntimeException("BUG", e);
        }
    }

    @NonNull
    private KeyPair getKeyPairFromAndroidKeyStore() {
        try {
            KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
            // The AndroidKeyStore is loaded with no stream or password.
            keyStore.load(null);

            // The pair is created lazily on first use; later calls find it under the alias.
            if (!keyStore.containsAlias(KEY_PAIR_ACCESS_KEY))
                createNewKeyPairAtAndroidKeyStore();

            // Entries in the AndroidKeyStore are read without a protection parameter.
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore
                    .getEntry(KEY_PAIR_ACCESS_KEY, null);

            // The public key comes from the certificate stored with the private key.
            return new KeyPair(privateKeyEntry.getCertificate().getPublicKey(),
                               privateKeyEntry.getPrivateKey());

        } catch (java.security.KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException | UnrecoverableEntryException e) {
            throw new RuntimeException("BUG", e);
        }
    }

    /**
     * =======================================================================
     * Methods related to file manipulation
     * ======================================================================= */

    @NonNull
    private File getSecretKeyFile() {
        return new File(context.getFilesDir(), MASTER_FILENAME);
    }

    private byte[] loadFromFile(File storedFile) throws IOException {
        // Reads back the single serialized byte array that saveToFile writes.
        try (ObjectInputStream fin = new ObjectInputStream(new FileInputStream(storedFile))) {
            return (byte[]) fin.readObject();

        } catch (ClassNotFoundException e) {
            throw new RuntimeException("BUG", e);
        }
    }

    private void saveToFile(byte[] content, File saveFile) throws IOException {

        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(saveFile))) {
            // Java serialization of the byte array, which loadFromFile reads back.
            out.writeObject(content);
        } catch (FileNotFoundException e) {
            throw new RuntimeException("BUG", e);
        }
    }

    /**
     * =======================================================================
     * Methods related to cipher
     * ======================================================================= */

    @NonNull
    private byte[] unwrapContent(PrivateKey privateKey, byte[] content) {
        try {
            Cipher cipher = Cipher.getInstance(ASYMMETRIC_KEY_CIPHER_ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            return cipher.doFinal(content);

        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException e) {
            throw new RuntimeException("BUG", e);
        }
    }

    @NonNull
    private byte[] unwrapSecretKeyFromFile(KeyPair keyPair) throws IOException {

        File secretKeyFile = getSecretKeyFile();
        // A missing file gets a new random secret, encrypted and saved; the code then goes on to
        // read it back, so both paths decrypt the file in the same way.
        if (!secretKeyFile.exists()) {
            byte[] secretKey = generateRandomKeyByteArray();
            byte[] wrappedContent = wrapContent(keyPair.getPublic(), secretKey);
            saveToFile(wrappedContent, secretKeyFile);
        }

        byte[] wrappedSecretKey = loadFromFile(secretKeyFile);

        // The ciphertext from the file is decrypted with the private half of the pair that
        // encrypted it, giving back the 245 bytes.
        return unwrapContent(keyPair.getPrivate(), wrappedSecretKey);
    }

    @NonNull
    private byte[] wrapContent(PublicKey publicKey, byte[] content) {
        try {
            Cipher cipher = Cipher.getInstance(ASYMMETRIC_KEY_CIPHER_ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            // 245 bytes of plaintext give a 256-byte ciphertext.
            return cipher.doFinal(content);

        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException e) {
            throw new RuntimeException("BUG", e);
        }
    }

    /**
     * =======================================================================
     * Methods related to secret key access and generation
     * ======================================================================= */

    @NonNull
    private byte[] generateRandomKeyByteArray() {
        // Used only when the file with the encrypted random key doesn't exist.
        SecureRandom sr = new SecureRandom();
        // The array length fixes the secret at 245 bytes, filled entirely by SecureRandom.
        byte[] result = new byte[SECRET_KEY_LENGTH];
        sr.nextBytes(result);
        return result;
    }

    public byte[] getDeviceSecretKeyFromAndroidKeyStore() throws IOException {
        // The key pair is fetched first because unwrapSecretKeyFromFile needs the public half to
        // create a missing file and the private half to decrypt.
        KeyPair keyPair = getKeyPairFromAndroidKeyStore();
        return unwrapSecretKeyFromFile(keyPair);
    }

    public void resetCurrentSecretKey() {
        // The key pair stays in the Android KeyStore, and the boolean result of delete is ignored.
        getSecretKeyFile().delete();
    }
}
