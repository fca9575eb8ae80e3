/*
 * Maps digest algorithm names to their ASN.1 object identifier strings and back, so sign can build
 * a DigestInfo from a name such as "SHA-256". Lookups are exact and case-sensitive, and a missing
 * name yields null.
 */
package br.com.selranix.mobileidframework.keystore;

import java.util.HashMap;

import org.spongycastle.asn1.nist.NISTObjectIdentifiers;
import org.spongycastle.asn1.oiw.OIWObjectIdentifiers;

/**
 * A lazily created single instance holds both tables, filled once in the constructor.
 */
class AlgorithmUtil {

    HashMap oidToName = new HashMap();
    /**
     * Each name appears with and without a hyphen, e.g. both "SHA256" and "SHA-256"; the reverse
     * table covers only SHA-1 and SHA-256.
     */
    HashMap nameToOid = new HashMap();
    private static AlgorithmUtil _instance;

    private AlgorithmUtil() {
        oidToName.put(OIWObjectIdentifiers.idSHA1.getId(), "SHA1");
        oidToName.put(NISTObjectIdentifiers.id_sha256.getId(), "SHA-256");

        nameToOid.put("SHA1", OIWObjectIdentifiers.idSHA1.getId());
        nameToOid.put("SHA-1", OIWObjectIdentifiers.idSHA1.getId());
        nameToOid.put("SHA256", NISTObjectIdentifiers.id_sha256.getId());
        nameToOid.put("SHA-256", NISTObjectIdentifiers.id_sha256.getId());
        nameToOid.put("SHA512", NISTObjectIdentifiers.id_sha512.getId());
        nameToOid.put("SHA-512", NISTObjectIdentifiers.id_sha512.getId());
        nameToOid.put("SHA384", NISTObjectIdentifiers.id_sha384.getId());
        nameToOid.put("SHA-384", NISTObjectIdentifiers.id_sha384.getId());
    }

    public static AlgorithmUtil getInstance() {
        if (_instance == null) {
            _instance = new AlgorithmUtil();
        }
        return _instance;
    }

    public String getName(String oid) {
        return (String) oidToName.get(oid);
    }

    /**
     * Returns null for a name not listed, such as "sha-256" in lower case.
     */
    public String getOid(String name) {
        return (String) nameToOid.get(name);
    }
}
