/*
 * Process-wide static holder of one keystore service paired with a signed token. Adding replaces
 * any previous pair, deleting clears both, and the getter hands out the service only to a caller
 * presenting the same token.
 */
package br.com.selranix.mobileidframework.services;

import br.com.selranix.mobileidframework.keystore.IKeyStoreService;

public class SessionKeyStoreHolder {
    private static IKeyStoreService keyStoreService;
    private static String signedToken;

    public static void addSessionKeyStore(IKeyStoreService keyStoreService, String signedToken) {
        SessionKeyStoreHolder.keyStoreService = keyStoreService;
        SessionKeyStoreHolder.signedToken = signedToken;
    }

    public static void deleteSessionKeyStore() {
        keyStoreService = null;
        signedToken = null;
    }

    /**
     * Example: with stored token "abc", the query "abc" returns the service while "abd" or null
     * returns null; with nothing stored every query returns null.
     */
    public static IKeyStoreService getSessionKeyStore(String signedToken) {
        if (SessionKeyStoreHolder.signedToken == null) {
            return null;
        }

        if (SessionKeyStoreHolder.signedToken.equals(signedToken)) {
            return keyStoreService;
        }

        return null;
    }
}
