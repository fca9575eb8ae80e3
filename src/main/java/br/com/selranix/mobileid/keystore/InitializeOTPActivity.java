/*
 * Turns a code typed by the user into an initialized client-side TOTP setup. onCreate builds an
 * AndroidOtpFactory for Scope.CLIENT, initializes it with this activity and takes its
 * ClientSideTotpInitialization, which continueButton then calls with the trimmed code. The answer
 * comes back through an AfterExecution callback. On success it stores OTP_ENABLED_PROPERTY_2 as
 * true in the private OTP_PREF preferences and closes the screen with a toast. On failure it shows
 * the exception message and hides the progress bar, leaving the screen open for another try.
 */
package br.com.selranix.mobileid.keystore;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import br.com.selranix.mobileid.R;
import br.com.selranix.mobileidframework.services.otp.AndroidOtpFactory;
import br.com.selranix.totp.Scope;
import br.com.selranix.totp.clientside.AfterExecution;
import br.com.selranix.totp.clientside.ClientSideTotpInitialization;
import br.com.selranix.totp.exceptions.TOTPException;

public class InitializeOTPActivity extends AppCompatActivity {

    private EditText codeEditText;

    private ClientSideTotpInitialization clientSideTotpInitialization;
    private AndroidOtpFactory factoryClient;

    /**
     * The toast is posted with runOnUiThread so this can be called from the service callback's
     * thread; finish() follows at once, and the toast is shown on the activity's context.
     */
    private void otpInitialized() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(InitializeOTPActivity.this, R.string.otp_initialized, Toast.LENGTH_LONG).show();
            }
        });
        this.finish();
    }

    private void otpNotInitialized(final TOTPException e) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(InitializeOTPActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
        this.findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
    }

    public void cancelButton(View v) {
        this.finish();
    }

    /**
     * Shows the progress bar while the service call runs; only otpNotInitialized hides it again.
     */
    public void continueButton(View v) {
        this.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        Log.i("MOBILEID_OTP", "Chamando serviço getServerPartAndGenerateSecretKey()");
        // Leading and trailing whitespace is trimmed from the typed code before it goes to the
        // service.
        clientSideTotpInitialization.getServerPartAndGenerateSecretKey(this.codeEditText.getText().toString().trim(), new AfterExecution() {
            @Override
            public void finishedWith(final TOTPException e, boolean success) {
                Log.i("MOBILEID_OTP", "Retornou serviço getServerPartAndGenerateSecretKey()");
                // The finally block makes the success or failure path run even if writing the
                // preference throws, and the flag is written before otpInitialized finishes the
                // activity.
                try {
                    if (success) {
                        Log.d("MOBILEID_OTP", "Sucesso: Setando propriedade");
                        SharedPreferences sharedPreference = getSharedPreferences("OTP_PREF", MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreference.edit();
                        editor.putBoolean("OTP_ENABLED_PROPERTY_2", true);
                        // commit writes synchronously, so the flag is stored before the screen
                        // closes.
                        editor.commit();
                    }
                } finally {
                    if (success) {
                        Log.d("MOBILEID_OTP", "Sucesso: Chamando otpInitialized");
                        otpInitialized();
                    } else {
                        Log.e("MOBILEID_OTP", "Falha no OTP", e);
                        otpNotInitialized(e);
                    }
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_initialize_otp);
        this.codeEditText = this.findViewById(R.id.codeEditText);
        factoryClient = new AndroidOtpFactory(Scope.CLIENT);
        factoryClient.initialize(this);
        clientSideTotpInitialization = factoryClient.getClientSideTotpInitialization();
    }
}
