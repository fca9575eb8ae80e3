package br.com.selranix.mobileidframework.services;

/**
 * No server address is configured.
 */
public class ServerConfigNotFoundException extends Exception {

    public ServerConfigNotFoundException(String message) {
        super(message);
    }
}
