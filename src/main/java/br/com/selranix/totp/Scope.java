package br.com.selranix.totp;

/**
 * Side of the exchange a factory serves; the app is the client.
 */
public enum Scope {
	CLIENT
}
