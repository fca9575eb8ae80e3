/*
 * Shows the certificate named in the launching intent together with the number of days it has
 * left. onCreate builds a CertificateID from the extras and loads the matching certificates into
 * the fragment, closing the screen when none match. It also keeps the verificationCode extra as a
 * notification id. abrirCertiApp takes a View, as a click handler does; it cancels that
 * notification when the id is non-zero and then opens a web page in the browser.
 */
package br.com.selranix.mobileid.settings;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import br.com.selranix.mobileid.DialogMessage;
import br.com.selranix.mobileid.MainActivity;
import br.com.selranix.mobileid.R;
import br.com.selranix.mobileidframework.keystore.CSCertificate;
import br.com.selranix.mobileidframework.keystore.KeyStoreServiceFactory;
import br.com.selranix.mobileidframework.services.modelo.CertificateID;

import java.util.List;

/**
 * Tela que exibe as informações sobre o certificado que está por vencer.<br>
 *
 * Caso possua o campo "verificationCode", ele será utilizado para cancelar a notificação da barra de notificação
 */
public class ExpirationActivity extends AppCompatActivity {

    /**
     * Zero means there is no notification to cancel. The value is set from the verificationCode
     * extra in onCreate.
     */
    private int notificationId;


    private void loadCertificateInFragment(CertificateID certificateID) {
        try {
            KeyStoreServiceFactory factory = new KeyStoreServiceFactory(this, "YOUR_APPLICATION_TOKEN");
            List<CSCertificate> list = factory.newInstanceOfDeviceKeyStoreService(null).getCertificatesFilteredBy(certificateID);
            if (list.isEmpty()) {
                String message = "Não existem certificados válidos que coincida com o pedido.";
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                finish();
            } else {
                PopupListFragment popupFrag = (PopupListFragment)
                        getSupportFragmentManager().findFragmentById(R.id.fragmentForListing);
                popupFrag.setCertificateListModel(list);
                // The day count comes from the first match only, even when several certificates
                // are listed.
                int dias = list.get(0).getDiasAVencer();

                TextView text = findViewById(R.id.textViewMessageExp);
                // The count is passed as a string into the format resource's placeholder, so 15
                // days becomes "15".
                text.setText(String.format(getString(R.string.certificado_vai_vencer_daqui_a),
                        String.valueOf(dias)));
            }

        } catch (Exception e) {
            String msg = e.getMessage();
            DialogMessage.showMessage(msg, this);
        }
    }

    public void abrirCertiApp(View v) {
        if (notificationId != 0) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.cancel(notificationId);
        }
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/home?os=android"));
        startActivity(browserIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expiration);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        Bundle extras = getIntent().getExtras();
        CertificateID objectIds = new CertificateID.Builder().fromBundle(extras).build();
        loadCertificateInFragment(objectIds);

        String notificationIdString = extras.getString("verificationCode");
        // A missing or empty code leaves notificationId at 0, so abrirCertiApp cancels nothing.
        if (notificationIdString != null && !notificationIdString.equals("")) {
            notificationId = Integer.parseInt(notificationIdString);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Up returns to MainActivity with CLEAR_TOP, which removes the activities above an
            // existing MainActivity instance instead of only finishing this one.
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }
}
