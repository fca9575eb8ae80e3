/*
 * Keeps OTP secrets per alias, each encrypted with AES/CBC under a key that HKDF-SHA256 derives
 * from the device secret held by StoredSecretKey. Each secret lives in a file named after its
 * alias in the given directory, as one Base64 line. The aliases are listed one per line in the
 * OTP_LIST_ALIAS file. The constructor reads that list and loads every ciphertext into memory,
 * getSecretKey decrypts from that map, and setSecretKey updates the list, the map and the file
 * together. A directory that only has an OTP_KEY_STORE file gets a list naming that single alias
 * on first read.
 */
package br.com.selranix.mobileidframework.keystore;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;

import br.com.selranix.totp.keystore.KeyStoreRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.crypto.Digest;
import org.spongycastle.crypto.digests.SHA256Digest;
import org.spongycastle.crypto.generators.HKDFBytesGenerator;
import org.spongycastle.crypto.params.HKDFParameters;

public class OTPKeyStore implements KeyStoreRequest {
    public static final String OTP_PREF = "OTP_PREF";
    public static final String OTP_ENABLED_PROPERTY = "OTP_ENABLED_PROPERTY_2";

    public static final String OTP_KEY_STORE = "ENCRIPTED_OTP_SECRET";
    public static final String OTP_LIST_ALIAS = "OTP_LIST_ALIAS";
    // Placeholder; set the real 32-byte HKDF salt here
    private static final byte[] SALT = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Shared by encryption and decryption; changing it makes every stored secret undecryptable.
     */
    private static final byte[] IV = {30, 107, 95, -57, 87, 74, 61, 112, -54, -57, 52, -62, -98, -33, 101, 74};

    private File directory;
    /**
     * Alias to raw ciphertext, already Base64-decoded. It is filled by the constructor and by
     * setSecretKey, and getSecretKey reads only this map, never the files.
     */
    private Map<String, byte[]> encriptedSecretKeysByAlias;

    private final StoredSecretKey storedSecretKey;

    public OTPKeyStore(File directory, Context context) {
        try {
            this.storedSecretKey = new StoredSecretKey(context);
            this.directory = directory;
            this.encriptedSecretKeysByAlias = new HashMap<String, byte[]>();

            // Each listed alias whose file is missing is logged and skipped. Such an alias stays
            // absent from the map, so getSecretKey later throws UnrecoverableKeyException for it.
            List<Object> listAllKeyIdentifications = listAllKeyIdentifications();
            for (Object objAlias : listAllKeyIdentifications) {
                String alias = objAlias.toString();
                try (BufferedReader br = new BufferedReader(new FileReader(getSecretKeyFile(directory,
                        alias)))) {
                    this.encriptedSecretKeysByAlias.put(alias, Base64.decode(br.readLine(), Base64.DEFAULT));
                } catch (FileNotFoundException e) {
                    // Acho que não é problema
                    Log.w("KeyStore", alias + " File not found");
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("Erro ao carregar chave secreta da OTP", e);
        }
    }

    private File getSecretKeyFile(File directory, String alias) {
        return new File(directory, alias);
    }

    /**
     * Appends the alias only when it is not already listed, rereading the list file on each call.
     * A write failure is only logged, so the secret file can exist while its alias is missing from
     * the list and is then not loaded by the next constructor.
     */
    private void storeAlias(String alias) {
        if (listAllKeyIdentifications().contains(alias))
            return;
        File outFile = getSecretKeyFile(directory, OTP_LIST_ALIAS);

        try (PrintWriter pw = new PrintWriter(new FileWriter(outFile, true))) {
            pw.println(alias);
        } catch (IOException e) {
            Log.e("KeyStore", "Impossivel escrever no arquivo de lista de alias", e);
        }
    }

    @NonNull
    public SecretKey getDeviceSecretKey() throws IOException {
        byte[] currentSecretKey = this.storedSecretKey.getDeviceSecretKeyFromAndroidKeyStore();

        Digest digest = new SHA256Digest();
        HKDFBytesGenerator hkdf = new HKDFBytesGenerator(digest);
        HKDFParameters params = new HKDFParameters(currentSecretKey, SALT, "DEVICE-KEY-INFO".getBytes());

        hkdf.init(params);
        byte[] key = new byte[digest.getDigestSize()];
        hkdf.generateBytes(key, 0, key.length);
        return new SecretKeySpec(key, "AES");
    }

    @Override
    public SecretKey getSecretKey(Object objAlias) throws UnrecoverableKeyException {
        try {
            String alias = objAlias.toString();

            // An unknown alias is reported as an unrecoverable key before any crypto runs.
            if (!encriptedSecretKeysByAlias.containsKey(alias))
                throw new UnrecoverableKeyException("Não existe chave de OTP");

            SecretKey secretKey = this.getDeviceSecretKey();

            IvParameterSpec ivSpec = new IvParameterSpec(IV);

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);

            byte[] fromBase64 = encriptedSecretKeysByAlias.get(alias);
            byte[] decrypted = cipher.doFinal(fromBase64);
            // The plaintext bytes are returned as an HmacSHA1 key, the form the OTP generator
            // consumes.
            return new SecretKeySpec(decrypted, "HmacSHA1");

        } catch (IOException e) {
            throw new UnrecoverableKeyException(e.getMessage());
        } catch (BadPaddingException e) {
            throw new RuntimeException("BUG", e);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("BUG", e);
        } catch (IllegalBlockSizeException e) {
            throw new RuntimeException("BUG", e);
        } catch (NoSuchPaddingException e) {
            throw new RuntimeException("BUG", e);
        } catch (InvalidKeyException e) {
            throw new RuntimeException("BUG", e);
        } catch (InvalidAlgorithmParameterException e) {
            throw new RuntimeException("BUG", e);
        }
    }

    @Override
    public List<Object> listAllKeyIdentifications() {
        try {
            File aliasListFile = getSecretKeyFile(directory, OTP_LIST_ALIAS);
            try (BufferedReader br = new BufferedReader(new FileReader(aliasListFile))) {
                String alias;
                List<Object> aliases = new ArrayList<Object>();
                while ((alias = br.readLine()) != null) {
                    aliases.add(alias);
                }
                return aliases;
            }
        } catch (FileNotFoundException e1) {
            Log.w("KeyStore", "OTP_LIST_ALIAS File not found");
            File pastAlias = getSecretKeyFile(directory, OTP_KEY_STORE);

            List<Object> aliases = new ArrayList<Object>();
            if (pastAlias.exists()) {
                File outFile = getSecretKeyFile(directory, OTP_LIST_ALIAS);

                try (PrintWriter pw = new PrintWriter(new FileWriter(outFile,
                        true))) {
                    pw.println(OTP_KEY_STORE);
                    aliases.add(OTP_KEY_STORE);
                } catch (IOException e) {
                    Log.e("KeyStore", "Impossivel escrever no arquivo de lista de alias", e);
                }
            }
            return aliases;
        } catch (IOException e) {
            Log.e("KeyStore", "Impossivel ler arquivo de lista de alias", e);
            return null;
        }
    }

    @Override
    public void save() {
        // Faz nada por enquanto

    }

    @Override
    public void setSecretKey(Object objAlias, byte[] secretKey) {

        try {
            SecretKey key = this.getDeviceSecretKey();

            IvParameterSpec ivSpec = new IvParameterSpec(IV);

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
            // PKCS5 padding rounds the ciphertext up to the next multiple of 16 bytes; for
            // example, a 20-byte secret encrypts to 32 bytes.
            byte[] encryptedSecretKey = cipher.doFinal(secretKey);

            String alias = objAlias.toString();

            // The alias is recorded before the secret is written, so that the next constructor can
            // find it.
            storeAlias(alias);
            encriptedSecretKeysByAlias.put(alias, encryptedSecretKey);

            // PrintWriter on a File truncates it, so a second save under the same alias replaces
            // the earlier secret.
            try (PrintWriter outFile = new PrintWriter(getSecretKeyFile(directory, alias))) {
                outFile.println(Base64.encodeToString(encryptedSecretKey, Base64.DEFAULT));
            }

        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("BUG", e);
        } catch (IllegalBlockSizeException e) {
            throw new RuntimeException("BUG", e);
        } catch (NoSuchPaddingException e) {
            throw new RuntimeException("BUG", e);
        } catch (InvalidKeyException e) {
            throw new RuntimeException("BUG", e);
        } catch (BadPaddingException e) {
            throw new RuntimeException("BUG", e);
        } catch (InvalidAlgorithmParameterException e) {
            throw new RuntimeException("BUG", e);
        } catch (IOException e) {
            throw new RuntimeException("Erro ao ler arquivos de OTP", e);
        }
    }
}
