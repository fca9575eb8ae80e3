/*
 * Holds the outcome of a signature test, namely a success flag, a stack text and a message for the
 * user, with setters that return the same object so calls can be chained.
 */
package br.com.selranix.mobileidframework.keystore;

/**
 * Resultado para teste de assinatura criada na máquina
 */
public class ResultTestSignature {

    private boolean result;
    private String stack;
    private String userMessage;

    public ResultTestSignature() {
        // A new result counts as a failure until setResult(true) is called.
        result = false;
    }

    public boolean getResult() {
        return result;
    }

    public String getStack() {
        return stack;
    }

    public String getUserMessage() {
        return userMessage;
    }

    public ResultTestSignature setResult(boolean result) {
        this.result = result;
        return this;
    }

    public ResultTestSignature setStack(String stack) {
        this.stack = stack;
        return this;
    }

    public ResultTestSignature setUserMessage(String userMessage) {
        this.userMessage = userMessage;
        return this;
    }
}
