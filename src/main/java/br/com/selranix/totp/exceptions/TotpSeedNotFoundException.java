/*
 * Checked TOTPException subtype signalling that no TOTP seed could be recovered.
 */
package br.com.selranix.totp.exceptions;

public class TotpSeedNotFoundException extends TOTPException {

	private static final long serialVersionUID = -2298547290849111891L;

	public TotpSeedNotFoundException(String message) {
		super(message);
	}
	
	

}
