package br.com.selranix.mobileidframework.keystore;

/**
 * Unchecked: the password does not open the store or does not match its confirmation.
 */
public class InvalidPasswordException extends RuntimeException {

    public InvalidPasswordException(String message) {
        super(message);
    }
}
