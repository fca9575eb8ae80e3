/*
 * Wraps one X509Certificate, optionally with the keystore alias and entry it came from, and
 * derives display and identity values from it: common name, issuer, days to expiry, hex serial
 * number, SHA-1 thumbprint and ICP-Brasil policy level. Most values are computed from the
 * certificate on each call. getCommonName, getIssuer and getIssuerComplete also store their result
 * in a field, and the two issuer methods overwrite the same field. Equality and hashing depend
 * only on the wrapped certificate, so wrappers with different alias or entry compare equal, which
 * is what List.contains compares in the keystore services.
 */
package br.com.selranix.mobileidframework.keystore;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.spongycastle.asn1.ASN1InputStream;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.ASN1OctetString;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.x509.Extension;

/*
 * Wrapper para um {@link X509Certificate}
 *
 */
public class CSCertificate implements Serializable {

    /**
     * Tipos possiveis de certificados ICP-Brasil
     */
    public enum ICPBrasilPolicy {

        NO_POLICY,

        A1,

        A2,

        A3

    }

    private String commonName;

    private String issuer;

    /**
     * Maps each policy OID prefix to its enum level. It is filled once in the static block and
     * afterwards only read by getICPBrasilPolicy.
     */
    private static Map<String, ICPBrasilPolicy> ICP_BRASIL_POLICY_MAP = new HashMap<String, ICPBrasilPolicy>();

    /**
     * Keystore entry holding the private key, or null when the wrapper was built from a
     * certificate alone; setEntry can attach a private key entry later.
     */
    private KeyStore.Entry entry;

    /**
     * Alias in the source keystore; it is the empty string for wrappers built without one.
     */
    private String alias;

    private X509Certificate cert;

    static {

        {
            ICP_BRASIL_POLICY_MAP.put("2.16.76.1.2.1", ICPBrasilPolicy.A1);
            ICP_BRASIL_POLICY_MAP.put("2.16.76.1.2.2", ICPBrasilPolicy.A2);
            ICP_BRASIL_POLICY_MAP.put("2.16.76.1.2.3", ICPBrasilPolicy.A3);
        }

    }

    /**
     * Cria baseado num certificado PEM
     *
     * @param data certificado PEM
     * @throws java.security.cert.CertificateException
     */
    public CSCertificate(String data) throws CertificateException {

        // The text is turned into bytes with the platform default charset and parsed as a
        // certificate; malformed input surfaces as CertificateException.
        CertificateFactory certFactory = CertificateFactory.getInstance("X509");

        ByteArrayInputStream bis = new ByteArrayInputStream(data.getBytes());

        this.cert = (X509Certificate) certFactory.generateCertificate(bis);
        this.alias = "";
        this.entry = null;

    }

    void setEntry(KeyStore.PrivateKeyEntry entry) {
        this.entry = entry;
    }

    public CSCertificate(String alias, X509Certificate cert, KeyStore.Entry entry) {
        this.alias = alias;
        this.cert = cert;
        this.entry = entry;
    }

    public CSCertificate(X509Certificate cert) {
        this("", cert, null);
    }

    /**
     * The certificatePolicies extension value comes back wrapped in an OCTET STRING, so that is
     * unwrapped first and the inner SEQUENCE of policy entries is parsed. The first element of
     * each entry is its policy OID. The list is empty when the extension is absent, and holds
     * whatever was collected so far if parsing throws IOException.
     */
    private List<String> getPolicies() {
        List<String> ret = new ArrayList<>();
        try {
            byte[] extV = this.cert.getExtensionValue(Extension.certificatePolicies.getId());
            if (extV != null) {
                ByteArrayInputStream bais1 = new ByteArrayInputStream(extV);
                ASN1InputStream ais1 = new ASN1InputStream(bais1);
                ASN1OctetString oct = (ASN1OctetString) ais1.readObject();
                ByteArrayInputStream bais = new ByteArrayInputStream(oct.getOctets());
                ASN1InputStream ais = new ASN1InputStream(bais);
                ASN1Sequence seq = (ASN1Sequence) ais.readObject();

                for (@SuppressWarnings("unchecked")
                             Enumeration<ASN1Sequence> e = seq.getObjects(); e.hasMoreElements(); ) {
                    ASN1Sequence s = e.nextElement();
                    ASN1ObjectIdentifier id1 = ASN1ObjectIdentifier.getInstance(s.getObjectAt(0));
                    ret.add(id1.getId());
                }
                ais.close();
                ais1.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Converte o array de bytes em uma string hexadecimal
     *
     * @param bytes o array
     * @return a string
     */
    public static String hexify(byte bytes[]) {
        char[] hexDigits = new char[]{'0', '1', '2', '3', '4', '5', '6', '7',
                '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        StringBuffer buf = new StringBuffer(bytes.length * 2);
        for (int i = 0; i < bytes.length; ++i) {
            // Masking with 0xf0 before shifting drops the sign extension of negative bytes: byte
            // 0xA5 (-91) gives indexes 10 and 5, appending "a5".
            buf.append(hexDigits[(bytes[i] & 0xf0) >> 4]);
            buf.append(hexDigits[bytes[i] & 0x0f]);
        }
        return buf.toString();
    }

    /**
     * Zera a parte de horario de um calendario
     *
     * @param calendar
     */
    private void zeroTimePart(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CSCertificate that = (CSCertificate) o;
        // Only the wrapped certificates are compared; alias and entry are ignored, matching
        // hashCode.
        return this.cert.equals(that.cert);
    }

    public String getAlias() {
        return this.alias;
    }

    public X509Certificate getCert() {
        return this.cert;
    }

    public String getCommonName() {

        if (this.cert != null) {
            try {
                // The whole subject DN is the fallback when no CN field is found.
                this.commonName = this.cert.getSubjectDN().toString();
                // Fields are split on commas and trimmed, and the last field starting with CN=
                // wins, e.g. "CN=Foo, O=Org, C=BR" gives "Foo".
                String[] campos = this.cert.getSubjectDN().toString().split(",");
                for (String campo : campos) {
                    campo = campo.trim();
                    if (campo.startsWith("CN=")) {
                        this.commonName = campo.replace("CN=", "");
                    }
                }

            } catch (Exception e) {
                this.commonName = this.cert.getSubjectDN().toString();
            }
        }
        return this.commonName;
    }

    public int getDiasAVencer() {

        TimeZone utc = TimeZone.getTimeZone("UTC");

        // Both dates are taken in UTC with their time of day cleared, so the result counts
        // calendar days. A certificate expiring at any hour ten days from now gives 10, one
        // expiring today gives 0, and one that expired yesterday gives -1.
        Calendar hoje = Calendar.getInstance(utc);
        zeroTimePart(hoje);

        Calendar vencimento = Calendar.getInstance(utc);
        vencimento.setTime(this.cert.getNotAfter());
        zeroTimePart(vencimento);

        long diff = vencimento.getTimeInMillis() - hoje.getTimeInMillis();

        // TimeUnit.convert truncates toward zero, but after clearing the time parts the difference
        // is already a whole number of days.
        long dias = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);

        return (int) dias;

    }

    public KeyStore.Entry getEntry() {
        return entry;
    }

    public ICPBrasilPolicy getICPBrasilPolicy() {

        List<String> policies = getPolicies();
        for (String p : policies) {
            // The prefixes have equal length and differ only in their last digit, so at most one
            // matches a given policy and map iteration order cannot change the result. The first
            // matching policy in the certificate decides, e.g. "2.16.76.1.2.3.4" gives A3.
            for (Map.Entry<String, ICPBrasilPolicy> entry : ICP_BRASIL_POLICY_MAP.entrySet()) {
                if (p.startsWith(entry.getKey())) {
                    return entry.getValue();
                }
            }
        }
        // This value is also returned when the policies extension is missing or could not be
        // parsed.
        return ICPBrasilPolicy.NO_POLICY;
    }

    public String getIssuer() {

        if (this.cert != null) {
            try {
                // The issuer DN's last CN= field is used, as in getCommonName, with the full
                // issuer DN kept when there is none.
                this.issuer = this.cert.getIssuerDN().toString();
                String[] campos = this.cert.getIssuerDN().toString().split(",");
                for (String campo : campos) {
                    campo = campo.trim();
                    if (campo.startsWith("CN=")) {
                        this.issuer = campo.replace("CN=", "");
                    }
                }

            } catch (Exception e) {
                this.issuer = this.cert.getSubjectDN().toString();
            }
        }
        return this.issuer;
    }

    public String getIssuerComplete() {

        if (this.cert != null) {
            try {
                // Rebuilds the issuer DN with its fields in reverse order, trimmed and joined by
                // commas without spaces: "CN=CA, O=Org, C=BR" becomes "C=BR,O=Org,CN=CA". The
                // substring then cuts the trailing comma that the loop adds.
                this.issuer = "";
                String[] campos = this.cert.getIssuerDN().toString().split(",");
                for (int i=campos.length-1; i>-1; i--) {
                    String campo = campos[i].trim();
                    this.issuer += campo + ",";
                }
                this.issuer = this.issuer.substring(0, this.issuer.length() - 1);

            } catch (Exception e) {
                this.issuer = this.cert.getSubjectDN().toString();
            }
        }
        return this.issuer;
    }

    /**
     * @return número de série do certificado
     */
    public BigInteger getSerialNumber() {

        return this.cert.getSerialNumber();

    }

    /**
     * Números de série no formato hexadecimal padrão ASN1 (CAPS, par, sem espaços)
     */
    public String getSerialNumberFormatted() {
        // BigInteger hex is lowercase with no leading zero, so an odd length gets one zero
        // prepended before uppercasing: serial 2748 gives "abc", then "0abc", then "0ABC".
        String serial = this.cert.getSerialNumber().toString(16);
        if (serial.length() % 2 != 0) {
            serial = "0" + serial;
        }

        return serial.toUpperCase();
    }

    /**
     * @return Hash do certificado em SHA-1 em formato hexadecimal contendo somente
     * carecteres de  '0' a '9' e de 'a' a 'f'
     */
    public String getThumbPrint() {
        String result = null;
        try {
            // SHA-1 over the DER encoding yields 20 bytes, so the result is 40 lowercase hex
            // characters. Both checked exceptions are rethrown unchecked.
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(cert.getEncoded());
            byte[] bytes = md.digest();
            result = hexify(bytes);
        } catch (NoSuchAlgorithmException | CertificateEncodingException e) {
            throw new RuntimeException("bug", e);
        }
        return result;
    }


    @Override
    public int hashCode() {
        // Consistent with equals, this depends only on the wrapped certificate.
        return this.cert.hashCode();
    }

}
