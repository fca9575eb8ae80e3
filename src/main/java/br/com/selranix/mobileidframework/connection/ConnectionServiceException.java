package br.com.selranix.mobileidframework.connection;

/**
 * Checked failure of a request to the signing server; the message is shown to the user.
 */
public class ConnectionServiceException extends Exception {

    public ConnectionServiceException(String message) {
        super(message);
    }

    public ConnectionServiceException(Throwable cause) {
        super(cause);
    }
}
