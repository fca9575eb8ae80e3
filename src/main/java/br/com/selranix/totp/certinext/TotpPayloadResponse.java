/*
 * Holds the reply of the OTP payload endpoint as CertiNextProxy fills it: a status flag, a
 * message, the server's Diffie-Hellman public key bytes and the user fields. Each field stays at
 * its default (false or null) until its setter runs, and CertiNextProxy skips the setter for the
 * key field when the reply lacks it.
 */
package br.com.selranix.totp.certinext;

/**
 * Server reply: on success, its X.509-encoded DH public key and the user data that names the
 * stored seed.
 */
public class TotpPayloadResponse {

	/**
	 * This is false when the reply has no status, because CertiNextProxy reads it with optBoolean.
	 */
	private boolean status;
	private String message;
	private byte[] serverDhPublicKey;
	private String userEmail;
	private String userName;
	private String organizationName;
	private String origin;

	public boolean isStatus() {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public byte[] getServerDhPublicKey() {
		return serverDhPublicKey;
	}

	/**
	 * The array is stored by reference, so a later change to the caller's array also changes this
	 * response.
	 */
	public void setServerDhPublicKey(byte[] serverDhPublicKey) {
		this.serverDhPublicKey = serverDhPublicKey;
	}

	public String getUserEmail() {
		return userEmail;
	}

	public void setUserEmail(String userEmail) {
		this.userEmail = userEmail;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getOrganizationName() {
		return organizationName;
	}

	public void setOrganizationName(String organizationName) {
		this.organizationName = organizationName;
	}

	public String getOrigin() {
		return origin;
	}

	public void setOrigin(String origin) {
		this.origin = origin;
	}
}
