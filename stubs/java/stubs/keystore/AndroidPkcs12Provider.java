// Stand-in for Android's PKCS12 KeyStore behaviour on the JVM: delegates to the JDK's, but keys open with the password they are known by, so getEntry(alias, null) works.
package stubs.keystore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * Put at position 1, its "PKCS12" wins over the JDK's. Android's store keeps keys readable once
 * loaded: getKey ignores the password given and getEntry(alias, null) returns the key entry. The
 * JDK's decrypts on each call and throws, so this one uses the password the key was set with, or
 * else the one the store was loaded with.
 */
public final class AndroidPkcs12Provider extends Provider {

    public static final String NAME = "AndroidPKCS12";

    public AndroidPkcs12Provider() {
        super(NAME, "1.0", "PKCS12 KeyStore with Android's null-protection getEntry");
        putService(new Service(this, "KeyStore", "PKCS12", Store.class.getName(), null, null) {
            @Override
            public Object newInstance(Object param) throws NoSuchAlgorithmException {
                try {
                    return new Store(KeyStore.getInstance("PKCS12", "SUN"));
                } catch (GeneralSecurityException e) {
                    throw new NoSuchAlgorithmException(e);
                }
            }
        });
    }

    public static final class Store extends KeyStoreSpi {
        private final KeyStore delegate;
        private final Map<String, char[]> keyPasswords = new HashMap<>();
        private char[] storePassword;

        Store(KeyStore delegate) {
            this.delegate = delegate;
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam)
                throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException {
            if (protParam == null && delegate.isKeyEntry(alias)) {
                char[] password = known(alias);
                // With no password known for the alias or the store, an empty one is tried,
                // whereas the JDK's PKCS12 store gets no password filled in for a null protection
                // parameter.
                protParam = new KeyStore.PasswordProtection(password == null ? new char[0] : password);
            }
            return delegate.getEntry(alias, protParam);
        }

        @Override
        public void engineSetEntry(String alias, KeyStore.Entry entry, KeyStore.ProtectionParameter protParam) throws KeyStoreException {
            delegate.setEntry(alias, entry, protParam);
            if (protParam instanceof KeyStore.PasswordProtection) {
                keyPasswords.put(alias, ((KeyStore.PasswordProtection) protParam).getPassword());
            }
        }

        private char[] known(String alias) {
            char[] password = keyPasswords.get(alias);
            return password != null ? password : storePassword;
        }

        @Override
        public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
            char[] known = known(alias);
            try {
                try {
                    // The caller's password is used only when no password is known, or as a second
                    // try after the known one fails, whereas the JDK's PKCS12 store only ever
                    // tries the password it is given.
                    return delegate.getKey(alias, known != null ? known : password);
                } catch (UnrecoverableKeyException e) {
                    if (known == null || password == null) throw e;
                    return delegate.getKey(alias, password);
                }
            } catch (KeyStoreException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            delegate.setKeyEntry(alias, key, password, chain);
            keyPasswords.put(alias, password == null ? null : password.clone());
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            delegate.setKeyEntry(alias, key, chain);
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
            delegate.load(stream, password);
            storePassword = password == null ? null : password.clone();
            keyPasswords.clear();
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
            try {
                delegate.store(stream, password);
            } catch (KeyStoreException e) {
                throw new IOException(e);
            }
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return call(() -> delegate.getCertificateChain(alias));
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return call(() -> delegate.getCertificate(alias));
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return call(() -> delegate.getCreationDate(alias));
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            delegate.setCertificateEntry(alias, cert);
        }

        @Override
        public void engineDeleteEntry(String alias) throws KeyStoreException {
            delegate.deleteEntry(alias);
            keyPasswords.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return call(delegate::aliases);
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return call(() -> delegate.containsAlias(alias));
        }

        @Override
        public int engineSize() {
            return call(delegate::size);
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return call(() -> delegate.isKeyEntry(alias));
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return call(() -> delegate.isCertificateEntry(alias));
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return call(() -> delegate.getCertificateAlias(cert));
        }

        private interface KsCall<T> {
            T get() throws KeyStoreException;
        }

        /** The delegate is always loaded once this SPI is, so its KeyStoreException cannot occur here. */
        private static <T> T call(KsCall<T> c) {
            try {
                return c.get();
            } catch (KeyStoreException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
