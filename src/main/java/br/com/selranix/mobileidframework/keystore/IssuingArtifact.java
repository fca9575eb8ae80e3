/*
 * Carries a new private key with its signing-request text until the issued certificate is imported
 * with it.
 */
package br.com.selranix.mobileidframework.keystore;

import java.security.PrivateKey;

public class IssuingArtifact {

	private PrivateKey privateKey;
	private String csr;

	IssuingArtifact(PrivateKey privateKey, String csr) {
		this.privateKey = privateKey;
		this.csr = csr;
	}

	public String getCsr() {
		return this.csr;
	}
	
	public PrivateKey getPrivateKey() {
		return this.privateKey;
	}

}
