/*
 * Runs client-side TOTP enrollment: it creates a Diffie-Hellman key pair, sends the encoded public
 * part with the e-mail through the injected proxy, and finishes in the response callback. There
 * the server's DH public key is combined with the same key pair to derive the shared secret, which
 * is stored under an alias and saved. Every outcome, success or failure, reaches the caller only
 * through AfterExecution.finishedWith, never as a thrown exception.
 */
package br.com.selranix.totp.clientside;

import br.com.selranix.totp.certinext.CertiNextProxy;
import br.com.selranix.totp.certinext.ResponseReceived;
import br.com.selranix.totp.certinext.TotpPayload;
import br.com.selranix.totp.certinext.TotpPayloadResponse;
import br.com.selranix.totp.exceptions.TOTPException;
import br.com.selranix.totp.keystore.KeyStoreRequest;
import br.com.selranix.totp.lowlevel.KeyExchangeHelper;

import java.io.IOException;
import java.security.KeyPair;

public class DefaultClientSideTotpInitialization implements ClientSideTotpInitialization {

	/**
	 * All three collaborators are set through the setters and must be set before
	 * getServerPartAndGenerateSecretKey is called.
	 */
	private  CertiNextProxy certiNextProxy;
	private  KeyExchangeHelper keyExchangeHelper;
	private  KeyStoreRequest keyStoreRequest;

	@Override
	public void getServerPartAndGenerateSecretKey(String email,
			final AfterExecution afterExecution) {

		try {
		// Declared final so the callback can reuse this pair; the agreement needs the private key
		// matching the public part sent.
		final KeyPair generateKeys = keyExchangeHelper.generateKeys();
		byte[] publicPart = keyExchangeHelper.bytesForPublicPart(generateKeys);
		TotpPayload tp = new TotpPayload(email, publicPart);

		certiNextProxy.getTotpPayload(tp, new ResponseReceived<TotpPayloadResponse>() {

			@Override
			public void onResponseReceived(IOException error, TotpPayloadResponse message) {
				// A transport IOException is wrapped and reported as a failure, and the callback
				// stops here.
				if (error != null) {
					afterExecution.finishedWith(new TOTPException("Ocorreu uma falha de conexão ao servidor da Acme", error), false);
					return;
				}
				// A negative server status is reported with the server's own message, and nothing
				// is stored.
				if (!message.isStatus()) {
					afterExecution.finishedWith(new TOTPException(message.getMessage()), false);
					return;
				}
				try {
					//Calculo da chave, salvando e mudando para afterExecution.
					byte[] generateAgreedSecretKey = keyExchangeHelper.generateAgreedSecretKey(generateKeys, message.getServerDhPublicKey());
					// Example: email E, name N, organization O and origin R give the alias
					// "E<>N<>O<>R".
					String alias = message.getUserEmail() + "<>"
							+ message.getUserName() + "<>"
							+ message.getOrganizationName() + "<>"
							+ message.getOrigin();
					keyStoreRequest.setSecretKey(alias,
							generateAgreedSecretKey);
					keyStoreRequest.save();
					afterExecution.finishedWith(null, true);

				} catch (TOTPException e1) {
					// Only TOTPException from key derivation is caught here.
					afterExecution.finishedWith(e1,false);
				}
			}
		});

		} catch (Exception e) {
			// Catches what the synchronous part throws, such as the UnsupportedOperationException
			// from generateKeys, and reports it as a failure.
			afterExecution.finishedWith(new TOTPException(e),false);
		}
	}

	public void setCertiNextProxy(CertiNextProxy certiNextProxy) {
		this.certiNextProxy = certiNextProxy;
	}

	public void setKeyExchangeHelper(KeyExchangeHelper keyExchangeHelper) {
		this.keyExchangeHelper = keyExchangeHelper;
	}

	public void setKeyStoreRequest(KeyStoreRequest keyStoreRequest) {
		this.keyStoreRequest = keyStoreRequest;
	}
}
