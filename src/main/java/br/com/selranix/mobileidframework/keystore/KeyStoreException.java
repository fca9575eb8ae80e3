package br.com.selranix.mobileidframework.keystore;

/**
 * Unchecked failure of a key store operation, unlike java.security.KeyStoreException.
 */
public class KeyStoreException extends RuntimeException {

    public KeyStoreException(String message) {
        super(message);
    }

    public KeyStoreException(Throwable cause) {
        super(cause);
    }
}
