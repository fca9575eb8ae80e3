/*
 * Adds to the key store contract a save of the whole store to a file under a caller-given
 * password.
 */
package br.com.selranix.mobileidframework.keystore;

import java.io.File;
import java.io.IOException;

public interface IPortableKeyStoreService extends IKeyStoreService{
	
	void saveAsP12(File securePath, char[] pass) throws IOException; 
	
}
