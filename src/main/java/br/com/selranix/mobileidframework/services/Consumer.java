package br.com.selranix.mobileidframework.services;

/**
 * Callback that receives a single value.
 */
public interface Consumer<T> {
    /**
     * Receives null from UnregisterIdentityTask on some failures.
     */
    void accept(T obj);
}
