package br.com.selranix.totp.certinext;

/**
 * Request for the server part of the key exchange: the user's code or e-mail and the client's
 * X.509-encoded DH public key.
 */
public class TotpPayload {

	private final String email;
	private final byte[] publicPart;

	public TotpPayload(String email, byte[] publicPart) {
		this.email = email;
		this.publicPart = publicPart;
	}

	public String getEmail() {
		return email;
	}

	public byte[] getPublicPart() {
		return publicPart;
	}
}
