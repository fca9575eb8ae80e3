package br.com.selranix.totp.lowlevel;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

import br.com.selranix.totp.TOTPConfiguration;
import br.com.selranix.totp.keystore.KeyStoreRequest;

/** RFC 6238 appendix B, HMAC-SHA1 vectors (8 digits, 30 s steps from the epoch). */
public class TOTPHelperTest {

    private static String totpAt(long seconds) throws Exception {
        KeyStoreRequest seed = new KeyStoreRequest() {
            public void save() {
            }

            public void setSecretKey(Object alias, byte[] secretKey) {
            }

            public SecretKey getSecretKey(Object alias) {
                return new SecretKeySpec("12345678901234567890".getBytes(StandardCharsets.US_ASCII), "HmacSHA1");
            }

            public List<Object> listAllKeyIdentifications() {
                return Collections.emptyList();
            }
        };
        TOTPHelper helper = new TOTPHelper(seed, new TOTPConfiguration(8, 30, 0)) {
            @Override
            protected long currentTimeMillis() {
                return seconds * 1000;
            }
        };
        return helper.generateNewTOTPAsTotpValue("rfc").getTotpValue();
    }

    @Test
    public void rfc6238Vectors() throws Exception {
        assertEquals("94287082", totpAt(59));
        assertEquals("07081804", totpAt(1111111109));
        assertEquals("14050471", totpAt(1111111111));
        assertEquals("89005924", totpAt(1234567890));
        assertEquals("69279037", totpAt(2000000000));
    }
}
