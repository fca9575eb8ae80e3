/*
 * Shows the name, email and CPF passed in the launching intent's extras and lets the user confirm
 * them. onCreate binds the views, wires the issue button and then fills the views through
 * loadData. Pressing the button returns RESULT_OK to the caller and closes the screen. The Up
 * arrow closes it without setting a result.
 */
package br.com.selranix.mobileid.presentation.ui.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import br.com.selranix.mobileid.R;

/**
 * Controla a tela de confirmação dos dados do titular do certificado enviado por URI
 */
public class IssueCertificateByUriConfirmActivity extends AppCompatActivity {

    TextView nameView;
    TextView emailView;
    TextView cpfView;
    Button issueButton;

    /**
     * Requisição de emissão de certificado digital
     */
    protected void issueCertificate() {
        // Issues nothing itself: it only reports RESULT_OK to the calling activity and closes the
        // screen.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Lista os eventos de click
     */
    private View.OnClickListener OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            switch (v.getId()) {
                case R.id.btnIssueCertificate:
                    issueCertificate();
                    break;
                default:
                    break;
            }
        }
    };

    private void loadData() {
        // The launching intent must carry extras. A missing key makes getString return null, which
        // leaves that field empty.
        nameView.setText(getIntent().getExtras().getString("name"));
        emailView.setText(getIntent().getExtras().getString("email"));
        cpfView.setText(getIntent().getExtras().getString("cpf"));
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_issue_certificate_by_uri_confirm);
        ActionBar actionBar = getSupportActionBar();

        actionBar.setDisplayHomeAsUpEnabled(true);
        nameView = findViewById(R.id.tvName);
        emailView = findViewById(R.id.tvEmail);
        cpfView = findViewById(R.id.tvCPF);
        issueButton = findViewById(R.id.btnIssueCertificate);
        issueButton.setOnClickListener(OnClickListener);

        loadData();
    }

    /**
     * Lista os eventos de seleção de itens do menu
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == android.R.id.home) {
            // Up closes the screen without calling setResult, so the caller gets the default
            // cancelled result.
            finish();
        }
        return super.onOptionsItemSelected(menuItem);
    }

}
