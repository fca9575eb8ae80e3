package br.com.selranix.mobileidframework.services;

/**
 * Callback that receives two values.
 */
public interface BiConsumer<A, B> {

    void accept(A a, B b);
}
