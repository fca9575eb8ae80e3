/*
 * Wraps an in-memory PKCS12 key store and passes it, with the password it was opened under, to
 * initKeyStore in the parent class. The store is either built from an issued private key and its
 * certificate or loaded from a .p12 file. A built store is locked with a hash of the caller's
 * password from SecurityPassword.generateStrongPasswordHash, so loading from a file tries the raw
 * password first and then that hash. saveAsP12 copies the first key entry into a new store under a
 * password the caller chooses and writes it to disk.
 */
package br.com.selranix.mobileidframework.keystore;

import android.content.Context;

import androidx.annotation.NonNull;

import br.com.selranix.mobileidframework.utils.SecurityPassword;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

/**
 * PortableKeyStoreService
 * <p>
 * Service to access certificates and keys
 */
class PortableKeyStoreService extends AbstractKeyStoreService
        implements IPortableKeyStoreService {

    @Override
    Context getContext() {
        // This service holds no Android Context, so every call fails.
        throw new UnsupportedOperationException("Operação não suportada");
    }

    PortableKeyStoreService(IssuingArtifact issuingArtifact, CSCertificate certificate, char[] password) {

        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");

            char[] securePassword;
            // The derived hash, not the caller's password, protects both the store and its key
            // entry; the file constructor's second attempt depends on this.
            securePassword = SecurityPassword.generateStrongPasswordHash(password);

            // Loading from a null stream yields an empty store ready for entries.
            keyStore.load(null, securePassword);

            String shortCommonName = getShortenedCommonName(certificate);
            // The chain holds only the issued certificate, with no intermediates.
            keyStore.setKeyEntry(shortCommonName,
                    issuingArtifact.getPrivateKey(),
                    securePassword,
                    new Certificate[]{certificate.getCert()});

            initKeyStore(keyStore, securePassword);

        } catch (java.security.KeyStoreException e) {
            // Each checked failure during construction is rethrown unchecked, so callers see no
            // checked exception here.
            throw new RuntimeException("bug", e);
        } catch (CertificateException e) {
            throw new RuntimeException("bug", e);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("bug", e);
        } catch (IOException e) {
            throw new RuntimeException("bug", e);
        }
    }

    /*
     * Alias is the common name cut to at most 25 characters.
     */
    @NonNull
    private String getShortenedCommonName(CSCertificate certificate) {
        String commonName = certificate.getCommonName();
        // Common names up to 25 characters are kept whole; a 40-character name keeps its
        // characters at indexes 0 to 24.
        return commonName.substring(0, Math.min(25, commonName.length()));
    }

    @Override
    protected KeyStore.ProtectionParameter getProtectionParameter() {
        // Wraps the password field inherited from the parent class, the one used when the entries
        // were read.
        return new KeyStore.PasswordProtection(password);
    }

    PortableKeyStoreService(File file, char[] password) throws KeyStoreException {
        KeyStore pkcs12KeyStore;
        String absolutePath = file.getAbsolutePath();
        try {
            // KeyStore.load throws IOException on a wrong password, so this first attempt with the
            // raw password falls through to the hashed retry.
            pkcs12KeyStore = loadKeyStoreWithPassword(file, password);
            initKeyStore(pkcs12KeyStore, password);
        } catch (IOException ex) {

            try {
                char[] securePassword;
                securePassword = SecurityPassword.generateStrongPasswordHash(password);
                // The retry with the hash matches stores locked the way the other constructor
                // locks them.
                pkcs12KeyStore = loadKeyStoreWithPassword(file, securePassword);
                initKeyStore(pkcs12KeyStore, securePassword);
            } catch (IOException inner) {
                // Only when both attempts fail is the failure reported as
                // InvalidPasswordException, with the file path in the message.
                throw new InvalidPasswordException(inner + absolutePath + " - PWD : " + password.toString());
            }
        }
    }

    /**
     * The stream is closed by try-with-resources on every path; IOException is left to propagate
     * so the caller can retry with another password.
     */
    private static KeyStore loadKeyStoreWithPassword(File file, char[] password)
            throws KeyStoreException, IOException {
        try (
                FileInputStream p12FileStream = new FileInputStream(file)
        ) {
            KeyStore pkcs12KeyStore = KeyStore.getInstance("PKCS12");
            pkcs12KeyStore.load(p12FileStream, password);
            return pkcs12KeyStore;
        } catch (CertificateException e) {
            // Certificate parse failures become this package's checked KeyStoreException rather
            // than a runtime error.
            throw new KeyStoreException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("bug", e);
        } catch (java.security.KeyStoreException e) {
            throw new RuntimeException("bug", e);
        }
    }

    @Override
    public void changePasswordTo(char[] newPassword) {

        throw new UnsupportedOperationException("changePasswordTo");
    }

    @Override
    public void moveCertificateToNewRepository(String destinationId, char[] destinationPassword) throws Exception {

        throw new Exception("Method not implemented");
    }

    @Override
    public void saveAsP12(File file, char[] password) throws IOException {
        try {
            Enumeration<String> aliases = keyStore.aliases();
            PrivateKey privateKey = null;
            X509Certificate certificate = null;
            // The scan stops at the first alias that holds a key; a store whose aliases hold only
            // certificates leaves both values null.
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                if (keyStore.isKeyEntry(alias)) {
                    privateKey = (PrivateKey) keyStore.getKey(alias, this.password);
                    certificate = (X509Certificate) keyStore.getCertificate(alias);
                    break;
                }
            }

            String shortCommonName = getShortenedCommonName(new CSCertificate(certificate));

            KeyStore newKeyStore = KeyStore.getInstance("PKCS12");
            // Passing null for both stream and password creates an empty store.
            newKeyStore.load(null, null);

            newKeyStore.setCertificateEntry(shortCommonName, certificate);
            // KeyStore replaces the entry under an existing alias, so the store ends up holding
            // this key entry, with its one-certificate chain, under the shortened name.
            newKeyStore.setKeyEntry(shortCommonName, privateKey, password,
                                    new Certificate[]{certificate});

            String outputFilename = file.getPath();
            // Keeps everything up to and including the last slash, so "/data/out/cert.p12" gives
            // "/data/out/", whose directories are created when missing.
            String path = outputFilename.substring(0, outputFilename.lastIndexOf("/") + 1);
            if (!new File(path).exists()) {
                new File(path).mkdirs();
            }

            try (
                    FileOutputStream stream = new FileOutputStream(file)
            ) {
                // The output is locked with the caller's password as given, not hashed, so the
                // file constructor's first attempt opens it.
                newKeyStore.store(stream, password);
            }
        } catch (UnrecoverableKeyException | NoSuchAlgorithmException | CertificateException | java.security.KeyStoreException e) {
            throw new RuntimeException("bug", e);
        }
    }
}
