/*
 * Shows the current 30-second time-based one-time code for the alias passed in the "Alias" extra,
 * with a progress bar that fills toward the end of the current window. setAnimation computes the
 * window number and asks the AndroidOtpFactory generator for a new code only when the window has
 * advanced. It then starts an ObjectAnimator from the part of the window already elapsed up to the
 * end. onAnimationEnd calls setAnimation again, forming a loop that onPause breaks through
 * terminateAnimation and onResume restarts.
 */
package br.com.selranix.mobileid.presentation.ui.activities;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import br.com.selranix.mobileid.R;
import br.com.selranix.mobileidframework.services.otp.AndroidOtpFactory;
import br.com.selranix.totp.Scope;
import br.com.selranix.totp.TotpValue;
import br.com.selranix.totp.clientside.TotpGenerator;
import br.com.selranix.totp.exceptions.TotpSeedNotFoundException;

import java.util.Date;

public class InsertOTPActivity extends AppCompatActivity implements Animator.AnimatorListener, View.OnClickListener {

    private ProgressBar progressBar;
    private TextView tokenTextView;
    private AndroidOtpFactory factoryClient;
    private TotpValue currentTotpValue;
    /**
     * Replaced in onCreate by the "Alias" extra, which names the stored seed the generator uses.
     */
    private String alias = "ENCRIPTED_OTP_SECRET";
    private boolean terminateAnimation = false;
    /**
     * Zero means no code has been computed yet; any real clock time gives a larger window number,
     * so the first setAnimation call always generates a code.
     */
    private long currentCounter = 0;

    public void onAnimationCancel(Animator animation) {
    }

    /**
     * Each finished animation marks a window boundary, so restarting here recomputes the code;
     * once terminateAnimation is set the loop stops.
     */
    public void onAnimationEnd(Animator animation) {
        progressBar.clearAnimation();
        if (terminateAnimation == false) {
            setAnimation();
        }
    }

    public void onAnimationRepeat(Animator animation) {

    }

    public void onAnimationStart(Animator animation) {

    }

    public void onClick(View view) {
        int i = view.getId();
        if (i == R.id.btnClose) {
            finish();
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_insert_otp);

        getSupportActionBar().hide();

        tokenTextView = findViewById(R.id.tokenTextView);

        factoryClient = new AndroidOtpFactory(Scope.CLIENT);
        factoryClient.initialize(this);
        progressBar = findViewById(R.id.progressBar);

        // getExtras is dereferenced directly, so this screen must be started with extras.
        alias = getIntent().getExtras().getString("Alias");
        setAnimation();

        findViewById(R.id.btnClose).setOnClickListener(this);
    }

    public void onPause() {
        super.onPause();
        terminateAnimation = true;
        progressBar.clearAnimation();
    }

    protected void onResume() {
        super.onResume();
        terminateAnimation = false;
        setAnimation();
    }

    public void setAnimation() {
        Date data = new Date();
        long nowInMillis = data.getTime();

        //obtém a janela de tempo atual
        long counter = nowInMillis / (30 * 1000);
        //caso tenha mudado de tempo, recalcula o código
        if (counter > currentCounter) {
            currentCounter = counter;

            TotpGenerator totpGenerator = factoryClient.getTotpGenerator();
            try {
                currentTotpValue = totpGenerator.calculateCurrentTotpAsTotpValue(alias);
                tokenTextView.setText(currentTotpValue.getTotpValue());
            } catch (TotpSeedNotFoundException e) {
                Toast.makeText(this, "Não foi possível gerar o token", Toast.LENGTH_LONG).show();
                tokenTextView.setText("----");
                // Returning here starts no animation, so no end callback follows and the loop
                // halts until setAnimation is called again.
                return;
            }
        }

        int maxTime = 30 * 1000;
        // Progress bar animation up to the end of the current time window
        int duration = (int) (nowInMillis % maxTime);

        ObjectAnimator progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", (int) ((duration / (float) maxTime) * 500), 500);
        progressAnimator.setDuration(maxTime - duration);
        progressAnimator.setInterpolator(new LinearInterpolator());
        progressAnimator.start();

        //remove listeners antigos
        progressAnimator.removeAllListeners();
        progressAnimator.addListener(this);
    }
}
