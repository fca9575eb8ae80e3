package br.com.selranix.mobileidframework.services;

/**
 * Unchecked: the configured server address is not usable.
 */
public class InvalidServerConfigException extends RuntimeException {

    public InvalidServerConfigException(String message) {
        super(message);
    }
}
