package br.com.selranix.totp.keystore;

import java.security.UnrecoverableKeyException;
import java.util.List;

import javax.crypto.SecretKey;

/**
 * Secret keys are stored under arbitrary Object aliases. Per the save() contract, changes made by
 * setSecretKey are written out by save().
 */
public interface KeyStoreRequest {

	/**
	 * Save the keystore with the new values.
	 * 
	 */
	public void save();

	/**
	 * Set a secret key to an alias.
	 * 
	 * @param alias
	 *            Alias to set the secret key
	 * @param secretKey
	 *            Secret key in bytes.
	 */
	public void setSecretKey(Object alias, byte[] secretKey);

	/**
	 * Get the secret key of an alias.
	 * 
	 * @param alias
	 *            Alias with the secret key.
	 * @return The secret key.
	 * @throws UnrecoverableKeyException
	 *             Case's not possible to recover the key (wrong alias or
	 *             password)
	 */
	public SecretKey getSecretKey(Object alias)
			throws UnrecoverableKeyException;
	
	/**
	 * Retrieve all aliases.
	 * 
	 * @return All aliases.
	 */
	public List<Object> listAllKeyIdentifications();

}
