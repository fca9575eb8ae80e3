package br.com.selranix.totp.clientside;

/**
 * The method returns nothing. Success or failure arrives only through the AfterExecution callback.
 */
public interface ClientSideTotpInitialization {

	/**
	 * Efetua a troca de chaves usando Diffie-Hellman, gera a chave secreta e salva no KeyStore.
	 * 
	 * @param email O e-mail do solicitante.
	 * @param afterExecution Recebe o resultado da operação, com sucesso ou não e a exceção(caso haja) encontrada.
	 */
	public void getServerPartAndGenerateSecretKey(String email,
			AfterExecution afterExecution);

}
