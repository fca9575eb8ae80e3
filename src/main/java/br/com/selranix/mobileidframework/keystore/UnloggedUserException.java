package br.com.selranix.mobileidframework.keystore;

/**
 * Exception para indicar que o usuário deve estar logado no framework
 * para realizar determinadas operações
 */
public class UnloggedUserException extends RuntimeException {

    /**
     * Unchecked, so callers need not declare it.
     */
    public UnloggedUserException() {
        super("Você deve estar logado para realizar essa operação");
    }
}
