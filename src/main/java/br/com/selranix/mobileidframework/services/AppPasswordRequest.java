package br.com.selranix.mobileidframework.services;

/**
 * Asks the user for the application password; the callback receives whether one was given and
 * the password.
 */
public interface AppPasswordRequest {

    void requestAppPassword(BiConsumer<Boolean, char[]> callback);
}
