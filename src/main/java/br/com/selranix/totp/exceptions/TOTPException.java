package br.com.selranix.totp.exceptions;

/**
 * Class responsible for handling all the exceptions from TOTP
 * 
 * 
 */
public class TOTPException extends Exception {
	/**
	 * Checked base exception with message, message-with-cause and cause-only forms.
	 */
	public TOTPException(String message) {
		super(message);
	}
	
	public TOTPException(String message, Throwable exception) {
		super(message, exception);
	}
	
	public TOTPException(Throwable exception) {
		super(exception);
	}
}
