// Stand-in for Android's "AndroidKeyStore" JCA provider on the JVM: an in-memory KeyStore and an RSA KeyPairGenerator that takes KeyPairGeneratorSpec.
package stubs.keystore;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.SecretKey;
import javax.security.auth.x500.X500Principal;

import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Entries live in one static map, so every KeyStore.getInstance("AndroidKeyStore") of the process
 * sees the same device store, as on Android. Tests empty it with {@link #clearEntries()}.
 */
public final class AndroidKeyStoreProvider extends Provider {

    public static final String NAME = "AndroidKeyStore";
    private static final Map<String, KeyStore.Entry> ENTRIES = Collections.synchronizedMap(new LinkedHashMap<>());
    private static final Map<String, Date> CREATED = Collections.synchronizedMap(new LinkedHashMap<>());

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "In-memory stand-in of the Android device keystore");
        putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null) {
            @Override
            public Object newInstance(Object param) {
                return new Store();
            }
        });
        putService(new Service(this, "KeyPairGenerator", "RSA", RsaGenerator.class.getName(), null, null) {
            @Override
            public Object newInstance(Object param) {
                return new RsaGenerator();
            }
        });
    }

    public static void clearEntries() {
        ENTRIES.clear();
        CREATED.clear();
    }

    private static void put(String alias, KeyStore.Entry entry) {
        ENTRIES.put(alias, entry);
        CREATED.put(alias, new Date());
    }

    public static final class Store extends KeyStoreSpi {

        @Override
        public Key engineGetKey(String alias, char[] password) {
            KeyStore.Entry e = ENTRIES.get(alias);
            if (e instanceof KeyStore.PrivateKeyEntry) return ((KeyStore.PrivateKeyEntry) e).getPrivateKey();
            if (e instanceof KeyStore.SecretKeyEntry) return ((KeyStore.SecretKeyEntry) e).getSecretKey();
            return null;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            KeyStore.Entry e = ENTRIES.get(alias);
            return e instanceof KeyStore.PrivateKeyEntry ? ((KeyStore.PrivateKeyEntry) e).getCertificateChain() : null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            KeyStore.Entry e = ENTRIES.get(alias);
            if (e instanceof KeyStore.PrivateKeyEntry) return ((KeyStore.PrivateKeyEntry) e).getCertificate();
            if (e instanceof KeyStore.TrustedCertificateEntry) return ((KeyStore.TrustedCertificateEntry) e).getTrustedCertificate();
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return CREATED.get(alias);
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            if (key instanceof PrivateKey) {
                if (chain == null || chain.length == 0) throw new KeyStoreException("A private key needs its certificate chain");
                put(alias, new KeyStore.PrivateKeyEntry((PrivateKey) key, chain));
            } else if (key instanceof SecretKey) {
                put(alias, new KeyStore.SecretKeyEntry((SecretKey) key));
            } else {
                throw new KeyStoreException("Unsupported key: " + key);
            }
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Encoded keys are not supported");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            if (engineIsKeyEntry(alias)) throw new KeyStoreException("Alias holds a key entry: " + alias);
            put(alias, new KeyStore.TrustedCertificateEntry(cert));
        }

        @Override
        public void engineDeleteEntry(String alias) {
            ENTRIES.remove(alias);
            CREATED.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            synchronized (ENTRIES) {
                return Collections.enumeration(new ArrayList<>(ENTRIES.keySet()));
            }
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return ENTRIES.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            KeyStore.Entry e = ENTRIES.get(alias);
            return e instanceof KeyStore.PrivateKeyEntry || e instanceof KeyStore.SecretKeyEntry;
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return ENTRIES.get(alias) instanceof KeyStore.TrustedCertificateEntry;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            synchronized (ENTRIES) {
                for (String alias : ENTRIES.keySet()) {
                    if (cert.equals(engineGetCertificate(alias))) return alias;
                }
            }
            return null;
        }

        /** Android's device keystore cannot be exported. */
        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("Can not serialize AndroidKeyStore to OutputStream");
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            if (stream != null) throw new IllegalArgumentException("InputStream not supported");
        }

        /** Entries are read without a protection parameter, as on Android. */
        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) {
            return ENTRIES.get(alias);
        }

        @Override
        public void engineSetEntry(String alias, KeyStore.Entry entry, KeyStore.ProtectionParameter protParam) {
            put(alias, entry);
        }
    }

    /**
     * Reads the spec through its getters by name, so an android.security.KeyPairGeneratorSpec from
     * any class loader (Robolectric's sandbox) is accepted. The pair is kept with a self-signed
     * certificate made from the spec's subject, serial and dates.
     */
    public static final class RsaGenerator extends KeyPairGeneratorSpi {
        private String alias;
        private int keySize;
        private X500Principal subject;
        private BigInteger serial;
        private Date start;
        private Date end;
        private SecureRandom random;

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new InvalidParameterException("Use initialize(KeyPairGeneratorSpec)");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            try {
                alias = (String) get(params, "getKeystoreAlias");
                Integer size = (Integer) get(params, "getKeySize");
                keySize = size == null || size <= 0 ? 2048 : size;
                subject = (X500Principal) get(params, "getSubjectDN");
                serial = (BigInteger) get(params, "getSerialNumber");
                start = (Date) get(params, "getStartDate");
                end = (Date) get(params, "getEndDate");
            } catch (ReflectiveOperationException | ClassCastException e) {
                throw new InvalidAlgorithmParameterException("Expected a KeyPairGeneratorSpec", e);
            }
            if (alias == null || subject == null || serial == null || start == null || end == null) {
                throw new InvalidAlgorithmParameterException("The spec needs alias, subject, serial number and dates");
            }
            this.random = random == null ? new SecureRandom() : random;
        }

        private static Object get(Object spec, String getter) throws ReflectiveOperationException {
            return spec.getClass().getMethod(getter).invoke(spec);
        }

        @Override
        public KeyPair generateKeyPair() {
            if (alias == null) throw new IllegalStateException("Not initialized");
            try {
                KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                kpg.initialize(keySize, random);
                KeyPair pair = kpg.generateKeyPair();
                X500Name name = X500Name.getInstance(subject.getEncoded());
                X509Certificate cert = new JcaX509CertificateConverter().getCertificate(
                        new JcaX509v3CertificateBuilder(name, serial, start, end, name, pair.getPublic())
                                .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
                put(alias, new KeyStore.PrivateKeyEntry(pair.getPrivate(), new Certificate[]{cert}));
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException("Key pair generation failed", e);
            }
        }
    }
}
