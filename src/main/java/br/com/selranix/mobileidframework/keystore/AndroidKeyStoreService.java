/*
 * Opens the platform AndroidKeyStore, optionally checking a password through PasswordService
 * first, and reuses the shared keystore logic of its parent. Entries are read without a protection
 * parameter and stored with a null password.
 */
package br.com.selranix.mobileidframework.keystore;

import android.content.Context;

import java.io.IOException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.cert.CertificateException;

import org.spongycastle.jce.provider.BouncyCastleProvider;

class AndroidKeyStoreService extends AbstractKeyStoreService implements IKeyStoreService {

    private static final String KEYSTORE_PROVIDER_ANDROID = "AndroidKeyStore";
    
    private Context context;

    static {
        // Registers the library provider only if none named SC is present yet, so it is never
        // added twice.
        if (Security.getProvider("SC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    @Override
    Context getContext() {
        return context;
    }
    
    @Override
    protected KeyStore.ProtectionParameter getProtectionParameter() {
        // Entries in this store are read without a protection parameter.
        return null;
    }

    /**
     * A null password opens the store but leaves loggedIn false. A non-null password is checked by
     * PasswordService for projectNumber, and a wrong one throws InvalidPasswordException before the
     * keystore is opened.
     */
    AndroidKeyStoreService(Context context, char[] password, String projectNumber) {
        this.context = context;

        boolean isLoggedIn = false;
        if (password != null) {
            PasswordService passwordService = new PasswordService(context, projectNumber);
            if (!passwordService.isPasswordValid(password)) {
                throw new InvalidPasswordException("Wrong password.");
            }
            isLoggedIn = true;
        }

        try {
            KeyStore ks = KeyStore.getInstance(KEYSTORE_PROVIDER_ANDROID);
            ks.load(null);
            // Passing a null password means keys imported later are stored with a null protection
            // password.
            initKeyStore(ks, null);
        } catch (CertificateException | NoSuchAlgorithmException | java.security.KeyStoreException | IOException e) {
            throw new RuntimeException("bug", e);
        }
        // Overrides the true value set by initKeyStore, so the login state reflects only whether a
        // password was supplied and accepted.
        loggedIn = isLoggedIn;
    }

    @Override
    public void changePasswordTo(char[] password) {
        // sem efeito neste repositório
    }


    @Override
    public void moveCertificateToNewRepository(String path, char[] password) throws KeyStoreException {
        // Always fails with this package's KeyStoreException for this repository type.
        throw new KeyStoreException("Method not implemented");
    }
}
