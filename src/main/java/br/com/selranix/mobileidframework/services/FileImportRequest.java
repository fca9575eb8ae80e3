/*
 * Extends the app password callbacks with a file password request and a certificate display, both
 * answered through callbacks.
 */
package br.com.selranix.mobileidframework.services;

public interface FileImportRequest extends AppPasswordRequest {

    void requestFilePassword(BiConsumer<Boolean, char[]> callback);

    void showCertificate(String alias, Consumer<Boolean> callback);
}
