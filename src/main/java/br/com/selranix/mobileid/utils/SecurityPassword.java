package br.com.selranix.mobileid.utils;

/**
 * The app must derive exactly the framework's .pfx password, since the framework reopens the
 * files the app writes; generateStrongPasswordHash is inherited.
 */
public class SecurityPassword extends br.com.selranix.mobileidframework.utils.SecurityPassword {
}
