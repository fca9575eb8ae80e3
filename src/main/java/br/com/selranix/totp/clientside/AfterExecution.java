package br.com.selranix.totp.clientside;

import br.com.selranix.totp.exceptions.TOTPException;

/**
 * In the default initializer, the exception is null only when successful is true.
 */
public interface AfterExecution {
	
	/**
	 * Metodo chamado quando uma ação acabou.
	 * 
	 */
	public void finishedWith(TOTPException e, boolean successful);

}
