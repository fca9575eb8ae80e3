package br.com.selranix.totp.lowlevel;

/**
 * Interface capaz de extrair de uma chave maior com informação bastante, uma
 * chave menor e melhor para encriptação em nosso propósito.
 * 
 * 
 */
public interface HKDFHelper {

	/**
	 * Extrai do bytes[] provido um novo bytes[] para ser usado.
	 * 
	 * @param keyToGenerateFrom
	 *            bytes[] que contém informação que se quer extrair um bytes[]
	 *            menor
	 * @return Chave extraida do byte[].
	 */
	public byte[] extractToSmallKey(byte[] keyToGenerateFrom);

}
