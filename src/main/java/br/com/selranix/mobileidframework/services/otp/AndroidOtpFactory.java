package br.com.selranix.mobileidframework.services.otp;

import android.content.Context;

import br.com.selranix.mobileidframework.keystore.OTPKeyStore;
import br.com.selranix.totp.Scope;
import br.com.selranix.totp.TOTPConfiguration;
import br.com.selranix.totp.certinext.CertiNextProxy;
import br.com.selranix.totp.clientside.ClientSideTotpInitialization;
import br.com.selranix.totp.clientside.DefaultClientSideTotpInitialization;
import br.com.selranix.totp.clientside.DefaultTotpGenerator;
import br.com.selranix.totp.clientside.TotpGenerator;
import br.com.selranix.totp.lowlevel.KeyExchangeHelper;
import br.com.selranix.totp.lowlevel.SpongycastleHKDFHelper;
import br.com.selranix.totp.lowlevel.TOTPHelper;

import java.nio.charset.StandardCharsets;

/**
 * Wires the TOTP classes for Android: seeds kept by OTPKeyStore in the app files directory,
 * 6-digit codes on 30-second steps counted from the epoch, and the key exchange through
 * CertiNextProxy. initialize must run before the getters.
 */
public class AndroidOtpFactory {

    /**
     * Salt of the HKDF-SHA1 that turns the Diffie-Hellman secret into the 20-byte seed. The OTP
     * server must derive the seed with this same salt, or the codes will not match.
     */
    public static final byte[] HKDF_SALT = "selranix-mobileid-totp-seed".getBytes(StandardCharsets.US_ASCII);

    private static final int DIGITS = 6;
    private static final int SECONDS_TO_STEP_BY = 30;
    private static final long TIME_TO_START_COUNTING = 0;

    private final Scope scope;
    private TotpGenerator totpGenerator;
    private ClientSideTotpInitialization clientSideTotpInitialization;

    public AndroidOtpFactory(Scope scope) {
        this.scope = scope;
    }

    public void initialize(Context context) {
        OTPKeyStore keyStore = new OTPKeyStore(context.getFilesDir(), context);
        TOTPConfiguration configuration = new TOTPConfiguration(DIGITS, SECONDS_TO_STEP_BY, TIME_TO_START_COUNTING);

        DefaultTotpGenerator generator = new DefaultTotpGenerator();
        generator.setTotpHelper(new TOTPHelper(keyStore, configuration));
        totpGenerator = generator;

        DefaultClientSideTotpInitialization initialization = new DefaultClientSideTotpInitialization();
        initialization.setCertiNextProxy(new CertiNextProxy(context));
        initialization.setKeyExchangeHelper(new KeyExchangeHelper(new SpongycastleHKDFHelper(HKDF_SALT)));
        initialization.setKeyStoreRequest(keyStore);
        clientSideTotpInitialization = initialization;
    }

    public TotpGenerator getTotpGenerator() {
        return totpGenerator;
    }

    public ClientSideTotpInitialization getClientSideTotpInitialization() {
        return clientSideTotpInitialization;
    }
}
