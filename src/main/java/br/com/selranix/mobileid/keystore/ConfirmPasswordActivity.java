/*
 * Final step in creating a new app password, started by AppPasswordActivity with the password as a
 * char array extra. Concluding requires a switch to be checked first. The password is then stored
 * on a background task, the array is wiped, and RESULT_OK is returned. Undoing returns
 * RESULT_CANCELED without storing anything, and AppPasswordActivity reacts to either result in
 * onActivityResult.
 */
package br.com.selranix.mobileid.keystore;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import br.com.selranix.mobileid.R;
import br.com.selranix.mobileidframework.keystore.PasswordService;

import java.util.Arrays;

public class ConfirmPasswordActivity extends AppCompatActivity {

    private Button buttonConcluir;
    private Button buttonDesfazer;
    private ProgressBar progressBarNewPassword;
    private char[] newPassword;

    /**
     * Shows progress and disables both buttons while the password is stored, so neither conclude
     * nor undo can run during the write.
     */
    private class CriacaoSenhaTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            //cria a senha
            new PasswordService(ConfirmPasswordActivity.this, "427120331911")
                    .setPassword(null, newPassword);
            return null;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBarNewPassword.setVisibility(ProgressBar.VISIBLE);
            buttonConcluir.setEnabled(false);
            buttonDesfazer.setEnabled(false);
        }
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            Log.i("MOBILEID", "Retirando barra de progresso");
            progressBarNewPassword.setVisibility(ProgressBar.INVISIBLE);
            buttonConcluir.setEnabled(true);
            buttonDesfazer.setEnabled(true);
            // The array is wiped only after the store has finished and before the activity closes.
            Arrays.fill(newPassword, '\0');
            newPassword = null;
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_confirm_password);
        Intent intent = getIntent();
        // Reads the same "newPassword" key that AppPasswordActivity puts into the intent.
        newPassword = intent.getCharArrayExtra("newPassword");
        progressBarNewPassword = findViewById(R.id.progressBarNewPassword);
        buttonConcluir = findViewById(R.id.buttonConcluir);
        buttonDesfazer = findViewById(R.id.buttonDesfazer);
    }

    public void opcaoConcluir(View v) {
        Switch sw = findViewById(R.id.switchLido);
        boolean switchLigado = sw.isChecked();
        // With the switch unchecked, only a reminder toast is shown and nothing is stored.
        if (!switchLigado) {
            Toast.makeText(this, getString(R.string.marque_leu_entendeu), Toast.LENGTH_LONG).show();
        } else {
            //Cria a senha
            new CriacaoSenhaTask().execute();
        }
    }

    public void opcaoDesfazer(View v) {
        setResult(RESULT_CANCELED);
        finish();
    }
}
