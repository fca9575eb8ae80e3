package br.com.selranix.totp.certinext;

import java.io.IOException;

/**
 * Receives either a transport error or the parsed message, never both.
 */
public interface ResponseReceived<T> {

	void onResponseReceived(IOException error, T message);
}
