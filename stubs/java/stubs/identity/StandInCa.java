// Certificate authority of the identity-server stand-in: its TLS certificate, X.509 issuance for CSRs, and the signature checks the server makes (Spongy Castle and JCA).
package stubs.identity;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

import org.spongycastle.asn1.ASN1Encodable;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.ASN1String;
import org.spongycastle.asn1.ASN1TaggedObject;
import org.spongycastle.asn1.DERSequence;
import org.spongycastle.asn1.DERTaggedObject;
import org.spongycastle.asn1.DERUTF8String;
import org.spongycastle.asn1.pkcs.Attribute;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.asn1.x500.RDN;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.asn1.x500.style.IETFUtils;
import org.spongycastle.asn1.x509.BasicConstraints;
import org.spongycastle.asn1.x509.DigestInfo;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.Extensions;
import org.spongycastle.asn1.x509.GeneralName;
import org.spongycastle.asn1.x509.GeneralNames;
import org.spongycastle.asn1.x509.KeyUsage;
import org.spongycastle.cert.X509v3CertificateBuilder;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.spongycastle.pkcs.PKCS10CertificationRequest;
import org.spongycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

final class StandInCa {

    /** ICP-Brasil otherName OIDs that carry the holder's CPF and CNPJ data. */
    static final String OID_CPF = "2.16.76.1.3.1";
    static final String OID_CNPJ = "2.16.76.1.3.3";
    private static final Map<String, String> DIGEST_OIDS = new HashMap<>();

    static {
        DIGEST_OIDS.put("SHA1", "1.3.14.3.2.26");
        DIGEST_OIDS.put("SHA-1", "1.3.14.3.2.26");
        DIGEST_OIDS.put("SHA256", "2.16.840.1.101.3.4.2.1");
        DIGEST_OIDS.put("SHA-256", "2.16.840.1.101.3.4.2.1");
        DIGEST_OIDS.put("SHA384", "2.16.840.1.101.3.4.2.2");
        DIGEST_OIDS.put("SHA-384", "2.16.840.1.101.3.4.2.2");
        DIGEST_OIDS.put("SHA512", "2.16.840.1.101.3.4.2.3");
        DIGEST_OIDS.put("SHA-512", "2.16.840.1.101.3.4.2.3");
    }

    private final SecureRandom random = new SecureRandom();
    private final KeyPair caKeys;
    private final X509Certificate caCert;
    final KeyPair tlsKeys;
    final X509Certificate tlsCert;

    StandInCa() throws Exception {
        Date now = new Date();
        Date tenYears = new Date(now.getTime() + 3650L * 86400000L);
        caKeys = rsa(2048);
        X500Name caName = new X500Name("CN=AC Stand-in de Teste,O=Stand-in,C=BR");
        caCert = sign(new JcaX509v3CertificateBuilder(caName, serial(), minusMinute(now), tenYears, caName, caKeys.getPublic())
                .addExtension(Extension.basicConstraints, true, new BasicConstraints(0))
                .addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign)));
        tlsKeys = rsa(2048);
        X500Name tlsName = new X500Name("CN=127.0.0.1,O=Stand-in,C=BR");
        tlsCert = new JcaX509CertificateConverter().getCertificate(
                new JcaX509v3CertificateBuilder(tlsName, serial(), minusMinute(now), tenYears, tlsName, tlsKeys.getPublic())
                        .addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[]{
                                new GeneralName(GeneralName.iPAddress, "127.0.0.1"), new GeneralName(GeneralName.dNSName, "localhost")}))
                        .build(new JcaContentSignerBuilder("SHA256withRSA").setProvider("SunRsaSign").build(tlsKeys.getPrivate())));
    }

    private static Date minusMinute(Date d) {
        return new Date(d.getTime() - 60000L);
    }

    private static KeyPair rsa(int bits) throws GeneralSecurityException {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
        kpg.initialize(bits);
        return kpg.generateKeyPair();
    }

    private BigInteger serial() {
        return new BigInteger(63, random).add(BigInteger.ONE);
    }

    private X509Certificate sign(X509v3CertificateBuilder builder) throws Exception {
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider("SunRsaSign").build(caKeys.getPrivate())));
    }

    X509Certificate caCertificate() {
        return caCert;
    }

    /** True when the certificate's signature verifies with this CA's key. */
    boolean issued(X509Certificate cert) {
        try {
            cert.verify(caKeys.getPublic());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    static boolean csrSignatureValid(PKCS10CertificationRequest csr) {
        try {
            return csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo()));
        } catch (Exception e) {
            return false;
        }
    }

    static PublicKey publicKey(PKCS10CertificationRequest csr) throws GeneralSecurityException {
        return new JcaPKCS10CertificationRequest(csr).getPublicKey();
    }

    /**
     * Issues a one-year end-entity certificate for the CSR's key. The subject and the SAN come from
     * the CSR; those it lacks come from the fallbacks.
     */
    X509Certificate issue(PKCS10CertificationRequest csr, X500Name fallbackSubject, GeneralNames fallbackSan) throws Exception {
        X500Name subject = csr.getSubject().getRDNs().length > 0 ? csr.getSubject() : fallbackSubject;
        GeneralNames san = fallbackSan;
        for (Attribute attribute : csr.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest)) {
            Extensions requested = Extensions.getInstance(attribute.getAttrValues().getObjectAt(0));
            GeneralNames fromCsr = GeneralNames.fromExtensions(requested, Extension.subjectAlternativeName);
            if (fromCsr != null && fromCsr.getNames().length > 0) san = fromCsr;
        }
        return issue(subject, publicKey(csr), san);
    }

    private X509Certificate issue(X500Name subject, PublicKey key, GeneralNames san) throws Exception {
        Date now = new Date();
        JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(caCert, serial(), minusMinute(now),
                new Date(now.getTime() + 365L * 86400000L), subject, key)
                .addExtension(Extension.basicConstraints, true, new BasicConstraints(false))
                .addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation | KeyUsage.keyEncipherment))
                .addExtension(Extension.authorityKeyIdentifier, false, utils.createAuthorityKeyIdentifier(caCert))
                .addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(key));
        if (san != null) builder.addExtension(Extension.subjectAlternativeName, false, san);
        return sign(builder);
    }

    /** Subject "CN=name:document, OU=product, O=Stand-in, C=BR". */
    static X500Name subjectFor(String name, String document, String product) {
        return new X500Name(new RDN[]{
                new RDN(BCStyle.C, new DERUTF8String("BR")), new RDN(BCStyle.O, new DERUTF8String("Stand-in")),
                new RDN(BCStyle.OU, new DERUTF8String(product)), new RDN(BCStyle.CN, new DERUTF8String(name + ":" + document))});
    }

    /** SAN with the holder's e-mail and the otherName of the CPF or CNPJ. */
    static GeneralNames sanFor(String email, String document, String type) {
        String oid = "cnpj".equals(type) ? OID_CNPJ : OID_CPF;
        GeneralName other = new GeneralName(GeneralName.otherName, new DERSequence(new ASN1Encodable[]{
                new ASN1ObjectIdentifier(oid), new DERTaggedObject(true, 0, new DERUTF8String(document))}));
        return email == null || email.isEmpty() ? new GeneralNames(other)
                : new GeneralNames(new GeneralName[]{new GeneralName(GeneralName.rfc822Name, email), other});
    }

    /** A PKCS#12 file with a new key and a certificate of this CA for the holder. */
    byte[] pkcs12(String name, String document, String type, String email, String product, char[] password) throws Exception {
        KeyPair pair = rsa(2048);
        X509Certificate cert = issue(subjectFor(name, document, product), pair.getPublic(), sanFor(email, document, type));
        KeyStore ks = KeyStore.getInstance("PKCS12", "SUN");
        ks.load(null, password);
        ks.setKeyEntry(name, pair.getPrivate(), password, new Certificate[]{cert, caCert});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ks.store(out, password);
        return out.toByteArray();
    }

    /**
     * {type, digits} of the holder: the CPF or CNPJ otherName of the SAN, else the digits after
     * the ':' of the CN (11 for a CPF, 14 for a CNPJ); null when neither is there.
     */
    static String[] documentOf(X509Certificate cert) {
        try {
            byte[] ext = cert.getExtensionValue(Extension.subjectAlternativeName.getId());
            if (ext != null) {
                GeneralNames names = GeneralNames.getInstance(
                        org.spongycastle.asn1.ASN1OctetString.getInstance(ext).getOctets());
                for (GeneralName n : names.getNames()) {
                    if (n.getTagNo() != GeneralName.otherName) continue;
                    ASN1Sequence seq = ASN1Sequence.getInstance(n.getName());
                    String oid = ASN1ObjectIdentifier.getInstance(seq.getObjectAt(0)).getId();
                    ASN1Encodable value = ASN1TaggedObject.getInstance(seq.getObjectAt(1)).getObject();
                    String digits = value instanceof ASN1String ? ((ASN1String) value).getString().replaceAll("\\D", "") : "";
                    if (OID_CPF.equals(oid) && !digits.isEmpty()) return new String[]{"cpf", digits};
                    if (OID_CNPJ.equals(oid) && !digits.isEmpty()) return new String[]{"cnpj", digits};
                }
            }
            X500Name subject = X500Name.getInstance(cert.getSubjectX500Principal().getEncoded());
            for (RDN rdn : subject.getRDNs(BCStyle.CN)) {
                String cn = IETFUtils.valueToString(rdn.getFirst().getValue());
                String digits = cn.contains(":") ? cn.substring(cn.lastIndexOf(':') + 1).replaceAll("\\D", "") : "";
                if (digits.length() == 11) return new String[]{"cpf", digits};
                if (digits.length() == 14) return new String[]{"cnpj", digits};
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    /**
     * Checks a raw PKCS#1 v1.5 signature as the app makes it: over DigestInfo(algorithm, data), or
     * over data itself when the algorithm is empty.
     */
    static boolean verifyRaw(PublicKey key, String algorithm, byte[] data, byte[] signature) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] recovered = cipher.doFinal(signature);
            if (algorithm == null || algorithm.isEmpty()) return Arrays.equals(recovered, data);
            DigestInfo info = DigestInfo.getInstance(recovered);
            return info.getAlgorithmId().getAlgorithm().getId().equals(DIGEST_OIDS.get(algorithm.toUpperCase()))
                    && Arrays.equals(info.getDigest(), data);
        } catch (Exception e) {
            return false;
        }
    }

    static boolean verifySha256WithRsa(PublicKey key, byte[] data, byte[] signature) {
        try {
            Signature s = Signature.getInstance("SHA256withRSA", "SunRsaSign");
            s.initVerify(key);
            s.update(data);
            return s.verify(signature);
        } catch (Exception e) {
            return false;
        }
    }

    static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Issuer DN compared as a set of its comma-separated parts, so the app's reversed form matches. */
    static boolean sameIssuer(X509Certificate cert, String issuer) {
        return sortedParts(cert.getIssuerDN().toString()).equals(sortedParts(issuer));
    }

    private static List<String> sortedParts(String dn) {
        List<String> parts = new java.util.ArrayList<>();
        for (String p : dn.split(",")) parts.add(p.trim());
        parts.sort(null);
        return parts;
    }
}
