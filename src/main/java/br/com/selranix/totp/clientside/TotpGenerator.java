package br.com.selranix.totp.clientside;

import br.com.selranix.totp.TotpValue;
import br.com.selranix.totp.exceptions.TotpSeedNotFoundException;

import java.util.List;

/**
 * Client entry point: computes the current code for a stored alias, or lists the stored aliases.
 */
public interface TotpGenerator {
	
	/**
	 * Gera um novo TOTP.
	 * 
	 * @param alias Alias com that key that will be used.
	 * @return TOTP, usedTime e Counter.
	 * @throws TotpSeedNotFoundException Caso não seja encontrado a semente que gera o TOTP.
	 */
	public TotpValue calculateCurrentTotpAsTotpValue(String alias) throws TotpSeedNotFoundException;
	
	/**
	 * Lista todos os aliases disponiveis;
	 * 
	 * @return Lista com todos os aliases.
	 */
	public List<String> listAllAliases();

}
