/*
 * Keeps the device's private keys in one password-protected keystore file and their certificates
 * in a second keystore file, both in the app's private files directory. The private store is
 * opened with a key that VaultSecretKeyGenerator derives from the user password and the
 * application key. The certificate store uses the fixed CERT_PASSWORD, so it can be loaded and
 * listed without the user password. Each import or removal first calls the superclass, then
 * mirrors the certificate under the alias "cert:" plus its thumbprint, and finally rewrites both
 * files through saveKeyStores.
 */
package br.com.selranix.mobileidframework.keystore;

import android.content.Context;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.spongycastle.jce.provider.BouncyCastleProvider;

class InternalKeyStoreService extends AbstractKeyStoreService implements
		IKeyStoreService {

	static {
		// Adds the provider only when none named "SC" is registered, because every
		// KeyStore.getInstance call below asks for that name.
		if (Security.getProvider("SC") == null)
			Security.addProvider(new BouncyCastleProvider());
	}

	// Android context
	private Context context;

	/**
	 * Mixed with the password when deriving the vault key, and kept so changePasswordTo can derive
	 * the new key the same way.
	 */
	private byte[] applicationKey;

	@Override
	Context getContext() {
		return context;
	}

	// Local da app private no vault
	private static final String KEY_STORE_FILENAME = "vault_uber";

	// Local dos certificados não privados
	private static final String CERTIFICATE_STORE_FILENAME = "cert_uber";

	// Senha dos certificados não privados
	private static final char[] CERT_PASSWORD = "1234".toCharArray();

	// Repositório de certificados não privados
	private KeyStore certificateStore;

	/**
	 * Utilizado para decriptar a chave do vault de cada usuário
	 * 
	 * @param context
	 * @param password
	 * @param applicationKey
	 * @throws IOException
	 */
	InternalKeyStoreService(Context context, char[] password,
			byte[] applicationKey) throws IOException {

		this.context = context;
		this.applicationKey = applicationKey;
		// A null password skips the private store entirely. The certificate store below is still
		// loaded, so getCertificates works without the user password.
		if (password != null) {
			VaultSecretKeyGenerator keyGenerator = new VaultSecretKeyGenerator(
					context);
			char[] key = keyGenerator.generateVaultKey(password, applicationKey);
			KeyStore keyStore;
			// createOrLoad lets IOException through, and KeyStore.load also raises it for a key
			// that does not open the file. The catch then retries once with the generator's
			// alternate derivation (the true flag); a second failure propagates to the caller.
			try {
				keyStore = createOrLoad(key, getKeyStoreFile());
				initKeyStore(keyStore, key);
			}
			catch (IOException e) {
				key = keyGenerator.generateVaultKey(password, applicationKey, true);
				keyStore = createOrLoad(key, getKeyStoreFile());
				initKeyStore(keyStore, key);
			}
		}
		// Loaded on every construction with the fixed CERT_PASSWORD, independent of the user
		// password.
		this.certificateStore = createOrLoad(CERT_PASSWORD,
				getCertificateStoreFile());
	}

	@NonNull
	private static KeyStore createOrLoad(char[] key, File file) throws IOException {
		try {
			if (!file.exists()) {
				KeyStore keyStore = KeyStore.getInstance(
						"UBER", "SC");
				keyStore.load(null, null);
				try (FileOutputStream save = new FileOutputStream(file)) {
					keyStore.store(save, key);
				}
			}
			try (FileInputStream fis = new FileInputStream(file)) {
				KeyStore keyStore = KeyStore.getInstance("UBER", "SC");
				keyStore.load(fis, key);
				return keyStore;
			}
		} catch (java.security.KeyStoreException e) {
			throw new RuntimeException("BUG", e);
		} catch (NoSuchProviderException e) {
			throw new RuntimeException("BUG", e);
		} catch (CertificateException e) {
			throw new RuntimeException("BUG", e);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("BUG", e);
		}
	}

	private File getCertificateStoreFile() {
		File folder = context.getFilesDir();
		return new File(folder, CERTIFICATE_STORE_FILENAME);
	}

	private File getKeyStoreFile() {
		File folder = context.getFilesDir();
		return new File(folder, KEY_STORE_FILENAME);
	}

	@Override
	protected KeyStore.ProtectionParameter getProtectionParameter() {
		return new KeyStore.PasswordProtection(password);
	}

	/**
	 * Rewrites both files in full: the private store under the inherited password and the
	 * certificate store under CERT_PASSWORD. Each mutating method calls it after changing the
	 * in-memory stores, so that the files match memory.
	 */
	private void saveKeyStores() {
		try {
			try (FileOutputStream save = new FileOutputStream(getKeyStoreFile())) {
				keyStore.store(save, password);
			}
			try (FileOutputStream save = new FileOutputStream(getCertificateStoreFile())) {
				certificateStore.store(save, CERT_PASSWORD);
			}
		} catch (IOException | java.security.KeyStoreException | NoSuchAlgorithmException
				| CertificateException e) {
			throw new RuntimeException("BUG", e);
		}

	}

	@Override
	public void changePasswordTo(char[] newPassword) {
		try {
			File keyStoreFile = getKeyStoreFile();
			// Refuses only when an existing vault file would be replaced without a logged-in
			// session. With no file yet, a fresh empty store is written under the new key even
			// when not logged in.
			if (!loggedIn && keyStoreFile.exists())
				throw new UnloggedUserException();

			KeyStore newKeyStore = KeyStore.getInstance(
					"UBER", "SC");
			newKeyStore.load(null, null);

			VaultSecretKeyGenerator keyGenerator = new VaultSecretKeyGenerator(
					context);
			char[] vaultKey = keyGenerator.generateVaultKey(newPassword,
					applicationKey);

			// Copies each private key entry into the new store under the new vault key.
			// Certificate-only entries are not copied, and each copied key gets a one-element
			// chain holding the certificate that getCertificate returns.
			if (loggedIn) {
				Enumeration<String> aliases = keyStore.aliases();
				while (aliases.hasMoreElements()) {
					String alias = aliases.nextElement();
					if (keyStore.isKeyEntry(alias)) {
						KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore
								.getEntry(alias, getProtectionParameter());
						Certificate[] certs = new Certificate[1];
						certs[0] = privateKeyEntry.getCertificate();
						newKeyStore.setKeyEntry(alias,
								privateKeyEntry.getPrivateKey(), vaultKey, certs);
					}
				}
			}

			// The old file is deleted before the new one is written. The certificate store is left
			// alone because its password never changes.
			keyStoreFile.delete();

			try (FileOutputStream save = new FileOutputStream(keyStoreFile)) {
				newKeyStore.store(save, vaultKey);
			}
			// Switches to the new store and key, so that later reads and saves use the new
			// password.
			initKeyStore(newKeyStore, vaultKey);
		} catch (IOException | CertificateException | NoSuchAlgorithmException
				| java.security.KeyStoreException | NoSuchProviderException
				| UnrecoverableEntryException e) {
			e.printStackTrace();
			throw new RuntimeException("BUG - changePasswordTo", e);
		}
	}

	@Override
	public List<CSCertificate> getCertificates() {
		// Reads only the certificate store, so it returns one entry per mirrored certificate, or
		// an empty list when nothing has been imported. Each entry is cast to X509Certificate.
		List<CSCertificate> list = new ArrayList<>();
		try {
			Enumeration<String> aliases = certificateStore.aliases();
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				X509Certificate x509Certificate = (X509Certificate) certificateStore
						.getCertificate(alias);
				CSCertificate csCertificate = new CSCertificate(x509Certificate);
				list.add(csCertificate);
			}
			return list;
		} catch (java.security.KeyStoreException e) {
			throw new RuntimeException("bug", e);
		}
	}

	@Override
	public void importKeyStore(IPortableKeyStoreService portableKeyStoreService) throws CertificateNotFoundException {

		super.importKeyStore(portableKeyStoreService);
		// Only the first certificate of the portable store is mirrored. An empty list throws
		// IndexOutOfBoundsException after the superclass import has already run.
		CSCertificate csCertificate = portableKeyStoreService.getCertificates().get(0);
		try {
			// This "cert:" plus thumbprint alias is the same one remove deletes, so the two must
			// stay in step for a removed certificate to stop being listed.
			certificateStore.setCertificateEntry("cert:" + csCertificate.getThumbPrint(), csCertificate.getCert());
		} catch (java.security.KeyStoreException e) {
			throw new RuntimeException("BUG", e);
		}
		
		saveKeyStores();

	}

	@Override
	public void importRecentlyIssuedCertificate(CSCertificate csCertificate, IssuingArtifact issuingArtifact) {

		super.importRecentlyIssuedCertificate(csCertificate, issuingArtifact);
		try {
			certificateStore.setCertificateEntry("cert:" + csCertificate.getThumbPrint(), csCertificate.getCert());
		} catch (java.security.KeyStoreException e) {
			throw new RuntimeException("BUG", e);
		}
		
		saveKeyStores();
	}

	@Override
	public void moveCertificateToNewRepository(String path, char[] password) throws Exception {
		throw new Exception("Method not implemented");
	}
	
	@Override
	public void remove(CSCertificate csCertificate) {

		// Deletes the same "cert:" plus thumbprint alias that the import methods write, then saves
		// both files.
		super.remove(csCertificate);
		try {
			certificateStore.deleteEntry("cert:" + csCertificate.getThumbPrint());
		} catch (java.security.KeyStoreException e) {
			throw new RuntimeException("BUG", e);
		}
		
		saveKeyStores();

	}

	@Override
	public void reset() {

		// Deletes both files and resets the stored secret key, but leaves the in-memory stores and
		// fields as they were; only a new instance starts from empty files.
		getKeyStoreFile().delete();
		getCertificateStoreFile().delete();
		
		StoredSecretKey storedSecretKey = new StoredSecretKey(context);
		storedSecretKey.resetCurrentSecretKey();
	}
}
