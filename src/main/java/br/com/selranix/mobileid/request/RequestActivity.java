/*
 * onCreate rebuilds the request from the intent extras and titles the screen with its warning
 * text. It then hands the certificates that match the request's certificate id and identity to the
 * list fragment. When the fragment reports a selection with the typed password,
 * onCertificateSelected signs the request with that certificate. requestData is set in onCreate
 * and read again when the result arrives, to decide the follow-up.
 */
package br.com.selranix.mobileid.request;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

import br.com.selranix.mobileid.DialogMessage;
import br.com.selranix.mobileid.R;
import br.com.selranix.mobileid.presentation.ui.activities.AnimateActivity;
import br.com.selranix.mobileid.settings.PopupListFragment;
import br.com.selranix.mobileidframework.keystore.CSCertificate;
import br.com.selranix.mobileidframework.services.AppPasswordRequest;
import br.com.selranix.mobileidframework.services.BiConsumer;
import br.com.selranix.mobileidframework.services.RequestServices;
import br.com.selranix.mobileidframework.services.modelo.RequestData;
import br.com.selranix.mobileidframework.services.modelo.RequestOrigin;

/**
 * Approves a signature request that came from a notification, the history or the pending list:
 * the user picks one of the matching certificates and gives the app password, and the request is
 * signed. A signed SESSION request goes on to the signing session.
 */
public class RequestActivity extends AppCompatActivity implements PopupListFragment.OnCertificateSelectedListener {
    private RequestData requestData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_certificate);
        try {
            // Any failure here, from parsing the extras to listing certificates, shows its message
            // and closes the screen on OK.
            requestData = new RequestData.Builder().fromBundle(getIntent().getExtras()).build();
            setTitle(requestData.getRequestID().getWarningMessageString(this));
            List<CSCertificate> certificates = new RequestServices(this, "YOUR_APPLICATION_TOKEN")
                    .listFilteredCertificates(requestData.getCertificateID(), requestData.getIdentity());
            ((PopupListFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentForListing))
                    .setCertificateListModel(certificates);
        } catch (Exception e) {
            DialogMessage.showMessage(e.getMessage(), this, true);
        }
    }

    @Override
    public void onCertificateSelected(final char[] password, CSCertificate certificate) {
        // The service is built anew for each selection, with the same application token as in
        // onCreate.
        new RequestServices(this, "YOUR_APPLICATION_TOKEN").signRequest(certificate, requestData.getRequestID(),
                new AppPasswordRequest() {
                    // The password already typed in the list is answered at once instead of
                    // prompting again.
                    public void requestAppPassword(BiConsumer<Boolean, char[]> consumer) {
                        consumer.accept(true, password);
                    }
                },
                new BiConsumer<Boolean, String>() {
                    // A failed signature only shows its message, and the screen stays open.
                    public void accept(Boolean status, String message) {
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                        if (status) {
                            // A signed request that came from a signing session also opens
                            // AnimateActivity before this screen finishes.
                            if (requestData.getRequestID().getOrigin() == RequestOrigin.SESSION) {
                                startActivity(new Intent(RequestActivity.this, AnimateActivity.class));
                            }
                            setResult(RESULT_OK);
                            finish();
                        }
                    }
                });
    }
}
