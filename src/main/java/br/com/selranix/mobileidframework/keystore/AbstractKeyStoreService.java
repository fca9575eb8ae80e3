/*
 * Keeps the shared logic for keystore-backed certificate repositories: listing key entries as
 * CSCertificate objects, generating RSA key pairs and PKCS#10 requests, storing issued
 * certificates with their private keys, deleting entries, and producing raw RSA signatures.
 * Subclasses supply the KeyStore through initKeyStore and the protection parameter used to read
 * private keys. The loggedIn flag gates CSR creation, imports, removal and signing, each of which
 * throws UnloggedUserException while it is false. A typical issuing flow is createCSR, then
 * importRecentlyIssuedCertificate with the returned IssuingArtifact once the certificate exists,
 * then sign with the stored entry.
 */
package br.com.selranix.mobileidframework.keystore;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import br.com.selranix.mobileidframework.services.MetadataServices;
import br.com.selranix.mobileidframework.services.modelo.Metadata;
import br.com.selranix.mobileidframework.utils.CertificateTool;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.spongycastle.asn1.ASN1EncodableVector;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.DERNull;
import org.spongycastle.asn1.DERSequence;
import org.spongycastle.asn1.DERTaggedObject;
import org.spongycastle.asn1.DERUTF8String;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x500.X500NameBuilder;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.asn1.x509.DigestInfo;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.ExtensionsGenerator;
import org.spongycastle.asn1.x509.GeneralName;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.X509v3CertificateBuilder;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.pkcs.PKCS10CertificationRequest;
import org.spongycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.spongycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

abstract class AbstractKeyStoreService extends CertFilterKeyStoreService implements IKeyStoreService {

    /**
     * Set only through initKeyStore; every method here reads and writes entries through it, so it
     * must be initialised before any call.
     */
    protected KeyStore keyStore;

    /**
     * Passed as the key protection password to setKeyEntry when importing; it may be null, as the
     * Android subclass passes.
     */
    protected char[] password;

    private static final String SIGNATURE_SHA256withRSA = "SHA256withRSA";

    /**
     * Field names expected in each SAN JSON object, e.g. {"oid": "dNSName", "value":
     * "example.org"}.
     */
    private final String JSON_SAN_FIELD_OID = "oid";
    private final String JSON_SAN_FIELD_VALUE = "value";

    /**
     * Checked at the start of the CSR, import, remove and sign methods; initKeyStore sets it to
     * true, and subclasses may overwrite it afterwards.
     */
    protected boolean loggedIn = false;


    /**
     * Retorna o parâmetro de proteção usado para ler as entradas do keystore.
     *
     * @return KeyStore.ProtectionParameter
     */
    protected abstract KeyStore.ProtectionParameter getProtectionParameter();


    /**
     * Retorna array de certificados presentes no Keystore. Todos os repositórios disponiveis estarão neste array, não
     * sendo necessário informar o um repositorio específico para obter os certificados.
     *
     * @return List<CSCertificate> Lista dos certificados presentes no repositorio
     */
    @Override
    public List<CSCertificate> getCertificates() {
        List<CSCertificate> result = new ArrayList<>();
        try {
            Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                // The access-key alias is skipped, so it never appears as a user certificate.
                if (alias.equals(VaultSecretKeyGenerator.KEY_PAIR_ACCESS_KEY)) {
                    continue;
                }
                if (keyStore.isKeyEntry(alias)) {
                    X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
                    // Reads the entry with no protection parameter; the result is cached in the
                    // CSCertificate, so getPrivateKeyEntry can return it without another scan.
                    KeyStore.Entry entry = keyStore.getEntry(alias, null);
                    CSCertificate csCertTmp = new CSCertificate(alias, cert, entry);

                    result.add(csCertTmp);
                }
            }
            return result;
        } catch (java.security.KeyStoreException | UnrecoverableEntryException | NoSuchAlgorithmException e) {
            throw new RuntimeException("bug", e);
        }
    }

    /**
     * Retorna objeto de chave privada.
     *
     * @param csCertToEntry Certificado digital do cliente
     * @return KeyStore.PrivateKeyEntry, ou null se não encontrado
     */
    protected KeyStore.PrivateKeyEntry getPrivateKeyEntry(CSCertificate csCertToEntry) {

        KeyStore.PrivateKeyEntry privateKeyEntry;

        //verifica se o certificado csCertToEntry possui o entry instanciado
        if (csCertToEntry.getEntry() == null) {
            try {
                Enumeration<String> aliases = keyStore.aliases();
                while (aliases.hasMoreElements()) {
                    String alias = aliases.nextElement();
                    if (keyStore.isKeyEntry(alias)) {

                        X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);

                        // Matching relies on CSCertificate.equals, comparing a wrapper built only
                        // from the stored certificate with the caller's object.
                        CSCertificate csCertTmp = new CSCertificate(cert);
                        if (csCertTmp.equals(csCertToEntry)) {
                            // Unlike getCertificates, this read uses the subclass protection
                            // parameter; the entry is cached on the caller's object so later calls
                            // skip the scan.
                            privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, getProtectionParameter());
                            csCertToEntry.setEntry(privateKeyEntry);
                            return privateKeyEntry;
                        }
                    }
                }
            } catch (java.security.KeyStoreException | NoSuchAlgorithmException | UnrecoverableEntryException e) {
                e.printStackTrace();
                throw new RuntimeException("erro getPrivateKeyEntry", e);
            }
        } else {
            return (KeyStore.PrivateKeyEntry) csCertToEntry.getEntry();
        }

        // Reached only when no key alias holds a matching certificate; sign turns this null into
        // CertificateNotFoundException.
        return null;
    }

    /**
     * Inicializa a classe com o repositório informado e marca o usuário como logado.
     *
     * @param keyStore KeyStore do repositório
     * @param password Senha do repositório (opcional)
     */
    protected void initKeyStore(KeyStore keyStore, char[] password) {

        // Subclasses call this once the store is loaded; it also flips loggedIn, which a subclass
        // may reset right after.
        this.keyStore = keyStore;
        this.password = password;
        this.loggedIn = true;
    }

    /**
     * Cria uma solicitação de assinatura de certificado de acordo com os parâmetros fornecidos.
     *
     * @param algoritmo Algoritmo de criptografia. Ex: SHA256withRSA
     * @param keySize   Tamanhos de chaves de criptografia. Exs: 1024/2048
     * @param subject   JSONArray of OID"s.
     * @param san       JSONArray of SAN"s.
     * @return IssuingArtifact The private key and the CSR.
     */
    @Override
    public IssuingArtifact createCSR(String algoritmo,
                                     int keySize,
                                     String subject,
                                     String san,
                                     String privateKeyPassword) {
        // Stays empty if any step below throws, because the catch swallows every exception.
        String csr = "";
        if (!loggedIn) {
            throw new UnloggedUserException();
        }
        KeyPair keyPair = null;
        try {
            // Parsed before the key is generated, so malformed subject JSON ends the method with a
            // null key and an empty CSR.
            X500Name subjectName = buildSubjectName(subject);
            ExtensionsGenerator extensionsGenerator = null;
            // Blank or null SAN input means no extensionRequest attribute is added to the request.
            if (san != null && san.trim().length() > 0) {
                extensionsGenerator = buildExtensions(san);
            }
            keyPair = createKeyPair(keySize);

            // Builds a certificate from the same subject and key; an exception here also aborts
            // the method before the CSR is encoded.
            createSelfSignedCertificate(keyPair, algoritmo, subjectName);

            String request = encodeCsr(algoritmo, subjectName, extensionsGenerator, keyPair);

            keyPair.getPrivate();

            // Only with a non-empty password and an encodable private key does the output become
            // JSON; otherwise it is the plain Base64 CSR.
            if (privateKeyPassword != null
                    && !"".equals(privateKeyPassword)
                    && keyPair.getPrivate() != null
                    && keyPair.getPrivate().getEncoded() != null) {
                // The password arrives URL-encoded and is decoded first; the encrypted key is then
                // URL-encoded, which also turns the line breaks of Base64 output into escapes that
                // fit inside a JSON string.
                String privateKey = CryptoHelper.encryptToCMSBase64(URLDecoder.decode(privateKeyPassword, "UTF-8"), keyPair.getPrivate().getEncoded());
                privateKey = URLEncoder.encode(privateKey, "UTF-8");
                request = "{\"csr\": \"" + URLEncoder.encode(request, "UTF-8")
                        + "\", \"privateKey\": \"" + privateKey + "\"}";
            }
            // Assigned last, so a failure anywhere above leaves the empty string.
            csr = request;
        } catch (Exception e) {
            // em caso de erro o CSR retorna vazio
        }

        // The private key is returned whenever a key pair was generated, even if a later step
        // failed and csr is empty.
        return new IssuingArtifact(keyPair != null ? keyPair.getPrivate() : null, csr);
    }

    @Override
    public IssuingArtifact createCSR(String algoritmo, int keySize) {
        if (!loggedIn) {
            throw new UnloggedUserException();
        }
        // Key generation comes before the null-algorithm default, so an invalid keySize fails here
        // regardless of the algorithm.
        KeyPair keyPair = createKeyPair(keySize);
        if (algoritmo == null) {
            algoritmo = SIGNATURE_SHA256withRSA;
        }

        // Uses the fixed subject CN=csr and no extensions, unlike the five-argument overload.
        String csr = createRequest(algoritmo, keyPair);
        Log.d("AndroidKeyStoreService", String.format("String csr = \"%s\";", csr));

        return new IssuingArtifact(keyPair.getPrivate(), csr);
    }

    /**
     * Cria keypair.
     *
     * @param keySize Tamanho da chave.
     * @return keypair.
     */
    private KeyPair createKeyPair(int keySize) {
        try {
            // RSA only; initialize throws InvalidParameterException, which is not caught here, for
            // a size the provider rejects.
            KeyPairGenerator kpGen = KeyPairGenerator.getInstance("RSA");
            kpGen.initialize(keySize);
            return kpGen.genKeyPair();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("bug", e);
        }
    }

    /**
     * Cria certificate request.
     *
     * @param algoritmo
     * @param keyPair
     * @return
     */
    private String createRequest(String algoritmo, KeyPair keyPair) {
        // The subject is fixed; a caller needing a real subject uses the JSON-based overload.
        X500Name subject = new X500Name("CN=csr");
        PKCS10CertificationRequestBuilder builder = new JcaPKCS10CertificationRequestBuilder(subject, keyPair.getPublic());
        JcaContentSignerBuilder csBuilder = new JcaContentSignerBuilder(algoritmo);

        try {
            ContentSigner signer = csBuilder.build(keyPair.getPrivate());
            PKCS10CertificationRequest csr = builder.build(signer);
            // Base64.DEFAULT wraps the output with line breaks.
            return Base64.encodeToString(csr.toASN1Structure().getEncoded(), Base64.DEFAULT);
        } catch (OperatorCreationException | IOException e) {
            throw new RuntimeException("bug", e);
        }
    }

    /**
     * Expects a JSON array of [name, value] pairs, e.g. [["CN","System Architect"],["O","Org"]],
     * giving CN=System Architect,O=Org in array order; a string that is not a JSON array throws
     * JSONException to the caller.
     */
    protected X500Name buildSubjectName(String subject) throws JSONException {
        X500NameBuilder subjectBuilder = new X500NameBuilder(BCStyle.INSTANCE);

        JSONArray jsonArray = new JSONArray(subject);
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                // Names are resolved through BCStyle; an unknown name, a missing second element or
                // a non-array element throws and only that pair is dropped.
                subjectBuilder.addRDN(BCStyle.INSTANCE.attrNameToOID(jsonArray.getJSONArray(i).getString(0)),
                        jsonArray.getJSONArray(i).getString(1)); // Ex: addRDN(BCStyle.CN, "System Architect")
            } catch (Exception e) {
                // atributo inválido é ignorado
            }
        }
        // An empty array yields an empty X500Name rather than an error.
        return subjectBuilder.build();
    }

    /**
     * Método responsável por montar o objeto SAN.
     *
     * @param san JSONArray of SAN"s.
     * @return ExtensionsGenerator
     * @throws JSONException
     */
    protected ExtensionsGenerator buildExtensions(String san) throws JSONException, IOException {

        ExtensionsGenerator extensionsGenerator = new ExtensionsGenerator();
        // Callers in this class reach this method only with a non-blank string.
        ASN1EncodableVector sanNames = null;

        if (san != null) {
            JSONArray jsonArray = new JSONArray(san);
            sanNames = new ASN1EncodableVector();
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                    String oid = jsonObject.getString(JSON_SAN_FIELD_OID);
                    String value = jsonObject.getString(JSON_SAN_FIELD_VALUE);
                    GeneralName generalName = getGeneralName(oid, value);
                    // No tag name matched, so oid is treated as a dotted identifier and the entry
                    // is built as otherName: a sequence of the OID and the value as an explicitly
                    // tagged [0] UTF8String.
                    if (generalName == null) {
                        // OID
                        ASN1ObjectIdentifier asn1ObjectIdentifier = new ASN1ObjectIdentifier(oid);
                        ASN1EncodableVector otherNameFields = new ASN1EncodableVector();
                        otherNameFields.add(asn1ObjectIdentifier);
                        otherNameFields.add(new DERTaggedObject(true, 0, new DERUTF8String(value)));
                        DERSequence otherName = new DERSequence(otherNameFields);
                        generalName = new GeneralName(GeneralName.otherName, otherName);
                    }
                    sanNames.add(generalName);
                } catch (Exception e) {
                    // A bad entry (missing field, non-object element, invalid OID) is logged and
                    // skipped; the remaining entries still go into the extension.
                    e.printStackTrace();
                }
            }
        }

        // The SAN extension is marked non-critical.
        extensionsGenerator.addExtension(Extension.subjectAlternativeName, false, new DERSequence(sanNames));

        return extensionsGenerator;
    }

    /**
     * Cria objeto assinatura do certificate request que sera encodado pelo Base64.
     *
     * @param algoritmo
     * @param extensionsGenerator
     * @return
     */
    protected String encodeCsr(String algoritmo,
                               X500Name name,
                               ExtensionsGenerator extensionsGenerator,
                               KeyPair keyPair) throws OperatorCreationException, IOException {
        PKCS10CertificationRequestBuilder builder = new JcaPKCS10CertificationRequestBuilder(
                name,
                keyPair.getPublic());
        // The PKCS#9 extensionRequest attribute is added only when SAN extensions were built, so
        // requests without SAN carry no attributes.
        if (extensionsGenerator != null) {
            builder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extensionsGenerator.generate());
        }

        JcaContentSignerBuilder csBuilder = new JcaContentSignerBuilder(algoritmo);

        // The request is signed with the new private key, proving possession of the key whose
        // public half it carries.
        ContentSigner signer = csBuilder.build(keyPair.getPrivate());
        PKCS10CertificationRequest csr = builder.build(signer);
        return Base64.encodeToString(csr.toASN1Structure().getEncoded(), Base64.DEFAULT);
    }

    /**
     * Cria certificado auto assinado para ser utilizado apenas na criacao do CSR.
     *
     * @param keyPair KeyPair.
     * @return X509Certificate X509Certificate.
     * @throws IOException
     * @throws CertificateException
     */
    protected X509Certificate createSelfSignedCertificate(KeyPair keyPair,
                                                          String algoritmo,
                                                          X500Name name) throws IOException, CertificateException, OperatorCreationException {

        SubjectPublicKeyInfo subPubKeyInfo = SubjectPublicKeyInfo.getInstance(keyPair.getPublic().getEncoded());
        // Issuer and subject are the same name and the serial is fixed; notBefore and notAfter are
        // both the construction time, so the certificate is valid for an instant at most.
        X509v3CertificateBuilder certV3Bldr = new X509v3CertificateBuilder(name, BigInteger.valueOf(123456789), new Date(), new Date(), name, subPubKeyInfo);

        JcaContentSignerBuilder csBuilder = new JcaContentSignerBuilder(algoritmo);

        ContentSigner signer = csBuilder.build(keyPair.getPrivate());

        X509CertificateHolder certHld = certV3Bldr.build(signer);

        // Re-parses the DER encoding so the result is a standard JCA X509Certificate instead of a
        // library holder.
        CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
        InputStream certStream = null;
        try {
            certStream = new ByteArrayInputStream(certHld.toASN1Structure().getEncoded());
            return (X509Certificate) certFactory.generateCertificate(certStream);
        } finally {
            certStream.close();
        }
    }

    /**
     * Matches the tag name case-insensitively, so "dnsname" and "dNSName" both map to
     * GeneralName.dNSName; an unmatched name returns null, which sends buildExtensions to its
     * otherName path.
     */
    private GeneralName getGeneralName(String oid, String value) {
        GeneralName generalName = null;

        if (oid.equalsIgnoreCase("ediPartyName")) {
            generalName = new GeneralName(GeneralName.ediPartyName, value);
        } else if (oid.equalsIgnoreCase("x400Address")) {
            generalName = new GeneralName(GeneralName.x400Address, value);
        } else if (oid.equalsIgnoreCase("otherName")) {
            // otherName retorna null e é montado pelo chamador
        } else if (oid.equalsIgnoreCase("directoryName")) {
            generalName = new GeneralName(GeneralName.directoryName, value);
        } else if (oid.equalsIgnoreCase("dNSName")) {
            generalName = new GeneralName(GeneralName.dNSName, value);
        } else if (oid.equalsIgnoreCase("rfc822Name")) {
            generalName = new GeneralName(GeneralName.rfc822Name, value);
        } else if (oid.equalsIgnoreCase("uniformResourceIdentifier")) {
            generalName = new GeneralName(GeneralName.uniformResourceIdentifier, value);
        } else if (oid.equalsIgnoreCase("registeredID")) {
            generalName = new GeneralName(GeneralName.registeredID, value);
        } else if (oid.equalsIgnoreCase("iPAddress")) {
            generalName = new GeneralName(GeneralName.iPAddress, value);
        }

        return generalName;
    }

    @Override
    public void importKeyStore(IPortableKeyStoreService keyStore) throws CertificateNotFoundException {
        if (!loggedIn) {
            throw new UnloggedUserException();
        }

        // Only the first certificate of the source repository is imported; an empty source throws
        // CertificateNotFoundException.
        List<CSCertificate> csCertificateList = keyStore.getCertificates();
        if (csCertificateList.size() == 0) {
            throw new CertificateNotFoundException("Certificate not found.");
        }
        CSCertificate csCertificate = csCertificateList.get(0);

        try {
            KeyStore.PrivateKeyEntry skeyEntry = null;
            // Assumes the source entry is already loaded and is a private-key entry; the cast
            // fails otherwise.
            skeyEntry = (KeyStore.PrivateKeyEntry) csCertificate.getEntry();

            Certificate certificado = skeyEntry.getCertificate();
            PrivateKey chavePrivadaSoft = skeyEntry.getPrivateKey();

            // this.keyStore is needed because the parameter shadows the field; the thumbprint
            // becomes the alias, so importing the same certificate again replaces its entry.
            this.keyStore.setKeyEntry(csCertificate.getThumbPrint(), chavePrivadaSoft, password, new Certificate[]{certificado});
        } catch (java.security.KeyStoreException e) {
            throw new RuntimeException("bug", e);
        }
    }

    @Override
    public void importRecentlyIssuedCertificate(CSCertificate csCertificate, IssuingArtifact issuingArtifact) {
        if (!loggedIn) {
            throw new UnloggedUserException();
        }

        try {
            X509Certificate certificado = csCertificate.getCert();
            // The private key comes from the artifact returned by createCSR, pairing the newly
            // issued certificate with the key that requested it.
            PrivateKey chavePrivadaSoft = issuingArtifact.getPrivateKey();

            // Stored under the certificate thumbprint with a one-element chain; an existing entry
            // under that alias is replaced.
            keyStore.setKeyEntry(csCertificate.getThumbPrint(), chavePrivadaSoft, password, new Certificate[]{certificado});
        } catch (java.security.KeyStoreException e) {
            throw new RuntimeException("bug", e);
        }

    }

    @Override
    public void remove(CSCertificate csCertificate) {

        if (!loggedIn) {
            throw new UnloggedUserException();
        }

        try {
            Enumeration<String> enumeration = keyStore.aliases();
            while (enumeration.hasMoreElements()) {
                String alias = enumeration.nextElement();
                if (keyStore.isKeyEntry(alias)) {
                    X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
                    // Every matching key entry is deleted and the loop continues, so duplicates
                    // stored under several aliases are all removed; no match is a silent no-op.
                    if (new CSCertificate(cert).equals(csCertificate)) {
                        keyStore.deleteEntry(alias);
                    }

                }
            }
        } catch (java.security.KeyStoreException e) {
            throw new RuntimeException("bug", e);
        }
    }


    @Override
    public void reset() {

        try {
            Enumeration<String> enumeration = keyStore.aliases();
            while (enumeration.hasMoreElements()) {
                String alias = enumeration.nextElement();
                // Deletes every key entry, the KEY_PAIR_ACCESS_KEY alias included, since unlike
                // getCertificates it does not skip that alias; it runs without the loggedIn check.
                if (keyStore.isKeyEntry(alias)) {
                    keyStore.deleteEntry(alias);
                }
            }
        } catch (java.security.KeyStoreException e) {
            throw new RuntimeException("bug", e);
        }
    }

    @Override
    public byte[] sign(byte[] msg, String digestAlgorithm, CSCertificate csCertificate) throws CertificateNotFoundException {

        if (!loggedIn) {
            throw new UnloggedUserException();
        }

        try {
            //incluir DigestInfo de acordo com RFC8017
            if (!digestAlgorithm.equals("")) {
                // Lookup is case-sensitive, hence the upper-casing: "sha-256" becomes "SHA-256"
                // and maps to the NIST SHA-256 OID.
                ASN1ObjectIdentifier identifier = new ASN1ObjectIdentifier(AlgorithmUtil.getInstance().getOid(digestAlgorithm.toUpperCase()));
                AlgorithmIdentifier algorithmIdentifier = new AlgorithmIdentifier(identifier, DERNull.INSTANCE);
                DigestInfo digestInfo = new DigestInfo(algorithmIdentifier, msg);
                msg = digestInfo.getEncoded("DER");
            }

            // An RSA private-key operation with PKCS#1 v1.5 padding over the DigestInfo yields a
            // standard RSA signature, the same bytes SHA256withRSA produces over the original
            // data.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");

            // Resolves the key through the cached entry or an alias scan; null means the
            // certificate is not in this store.
            KeyStore.PrivateKeyEntry privateKeyEntry = getPrivateKeyEntry(csCertificate);
            if (privateKeyEntry == null) {
                throw new CertificateNotFoundException("Certificado não encontrado");
            }
            cipher.init(Cipher.ENCRYPT_MODE, privateKeyEntry.getPrivateKey());
            return cipher.doFinal(msg);
        } catch (IOException | NoSuchAlgorithmException | InvalidKeyException | NoSuchPaddingException
                | BadPaddingException | IllegalBlockSizeException e) {
            throw new RuntimeException("bug", e);
        }
    }

    @Override
    public ResultTestSignature verifySignature(CSCertificate certificate, IssuingArtifact privatekey) {
        // Checks that the artifact's private key matches the certificate's public key by signing a
        // fixed text and verifying it; no login is required.
        ResultTestSignature result = new ResultTestSignature();
        String message = "Erro ao tentar gerar hash da string.";
        Throwable excepetion;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // The text is hashed first because signTest expects a digest, mirroring sign.
            md.update("Acme Autoridade".getBytes("UTF-8"));
            byte[] digested = md.digest();

            byte[] msgEnc = signTest(digested, "SHA-256", certificate, privatekey);

            // Verification hashes the raw text itself, so it succeeds only if the DigestInfo
            // signature was made by the key matching this certificate.
            Signature sgn = Signature.getInstance(SIGNATURE_SHA256withRSA);
            sgn.initVerify(certificate.getCert().getPublicKey());
            sgn.update("Acme Autoridade".getBytes());

            // A mismatched key gives false here rather than an exception, so no user message is
            // set.
            boolean isValidado = sgn.verify(msgEnc);
            result.setResult(isValidado);
            return result;

        } catch (CertificateNotFoundException e) {
            excepetion = e;
            message = "Erro ao tentar recuperar a chave privada do certificado.";
        } catch (NoSuchAlgorithmException e) {
            excepetion = e;
            message = "Erro ao tentar recuperar algoritmo.";
        } catch (InvalidKeyException e) {
            excepetion = e;
            message = "Erro ao tentar recuperar chave publica do certificado.";
        } catch (SignatureException e) {
            excepetion = e;
            message = "Erro ao tentar iniciar verificação da assinatura.";
        } catch (UnsupportedEncodingException e) {
            // An encoding failure keeps the default hash-error message.
            excepetion = e;
        }
        // Reached only from a caught exception, so excepetion is set on every path that gets here.
        result.setUserMessage(message)
                .setStack(excepetion.getMessage())
        ;
        return result;
    }

    /**
     * Same padding and DigestInfo logic as sign, but the key comes from the IssuingArtifact
     * instead of the keystore.
     */
    private byte[] signTest(byte[] msg, String digestAlgorithm, CSCertificate csCertificate, IssuingArtifact privkey) throws CertificateNotFoundException {
        try {
            //incluir DigestInfo de acordo com RFC8017
            if (!digestAlgorithm.equals("")) {
                ASN1ObjectIdentifier identifier = new ASN1ObjectIdentifier(AlgorithmUtil.getInstance().getOid(digestAlgorithm.toUpperCase()));
                AlgorithmIdentifier algorithmIdentifier = new AlgorithmIdentifier(identifier, DERNull.INSTANCE);
                DigestInfo digestInfo = new DigestInfo(algorithmIdentifier, msg);
                msg = digestInfo.getEncoded("DER");
            }

            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            // A missing key in the artifact is reported as CertificateNotFoundException, which
            // verifySignature maps to its private-key message.
            if (privkey.getPrivateKey() == null) {
                throw new CertificateNotFoundException("Certificado não encontrado");
            }
            cipher.init(Cipher.ENCRYPT_MODE, privkey.getPrivateKey());
            return cipher.doFinal(msg);
        } catch (IOException | NoSuchAlgorithmException | InvalidKeyException | NoSuchPaddingException
                | BadPaddingException | IllegalBlockSizeException e) {
            throw new RuntimeException("bug", e);
        }
    }

    @Override
    public List<CSCertificate> getCertificates(Context context, Metadata metadata,  boolean filterExpiredCerts) {
        List<CSCertificate> result = new ArrayList<>();
        try {
            Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                if (alias.equals(VaultSecretKeyGenerator.KEY_PAIR_ACCESS_KEY)) {
                    continue;
                }
                if (keyStore.isKeyEntry(alias)) {
                    X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
                    KeyStore.Entry entry = keyStore.getEntry(alias, null);

                    CSCertificate csCertTmp = new CSCertificate(alias, cert, entry);

                    // A new MetadataServices is created for each key entry.
                    MetadataServices metadataServices = new MetadataServices(context);
                    Metadata certificateMetadata = metadataServices.getMetadataForCertificate(csCertTmp.getCert());
                    //sem metadata associado, o certificado é filtrado
                    if (certificateMetadata == null) {
                        continue;
                    }
                    //verifica identitType
                    if (!metadata.getIdentityType().equals(certificateMetadata.getIdentityType())) {
                        continue;
                    }

                    //verifica se é para filtrar certificados inválidos e verifica validade
                    if (filterExpiredCerts) {
                        // Only when filterExpiredCerts is set are expired or invalid certificates
                        // dropped; otherwise they are listed as well.
                        Boolean isExpired = CertificateTool.isExpired(csCertTmp);
                        Boolean isValid = CertificateTool.isValid(csCertTmp, context);
                        if (isExpired || !isValid) {
                            continue;
                        }
                    }
                    result.add(csCertTmp);
                }
            }
        } catch (java.security.KeyStoreException | UnrecoverableEntryException | NoSuchAlgorithmException e) {
            throw new RuntimeException("bug", e);
        }
        return result;
    }
}
