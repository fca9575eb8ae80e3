/*
 * Lists the certificates in the device key store and removes the one the user picks. onCreate
 * fills the PopupListFragment from the device store, or closes the screen with a toast when the
 * store is empty. The fragment then calls onCertificateSelected with the chosen certificate and
 * password. That method runs the removal through CertisignerServices and, on success, drops the
 * item from the same fragment's adapter. Both paths look the fragment up by id, so the layout set
 * in onCreate must contain it before either runs.
 */
package br.com.selranix.mobileid.settings;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import br.com.selranix.mobileid.DialogMessage;
import br.com.selranix.mobileid.R;
import br.com.selranix.mobileidframework.keystore.CSCertificate;
import br.com.selranix.mobileidframework.keystore.KeyStoreException;
import br.com.selranix.mobileidframework.keystore.KeyStoreServiceFactory;
import br.com.selranix.mobileidframework.services.BiConsumer;
import br.com.selranix.mobileidframework.services.CertisignerServices;

import java.util.List;

public class CertificateActivity extends AppCompatActivity implements PopupListFragment.OnCertificateSelectedListener {

    @Override
    public void onCertificateSelected(char[] password, CSCertificate certificate) {
        // This overload makes an indeterminate dialog the user cannot cancel. It is shown before
        // the call so it covers the whole removal, and it is dismissed in the callback on either
        // outcome or in the catch block.
        final ProgressDialog dialog = ProgressDialog.show(this, "", getString(R.string.removing_certigicate), true);
        try {
            CertisignerServices certisignerServices = new CertisignerServices(this, "YOUR_APPLICATION_TOKEN");
            certisignerServices.removeCertificate(password, certificate, new BiConsumer<Boolean, String>() {
                @Override
                public void accept(Boolean status, String message) {
                    // Only a successful removal changes the list. On failure the item stays, and
                    // the toast carries the service's message.
                    if (status) {
                        PopupListFragment popupListFragment = (PopupListFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentForListing);
                        popupListFragment.removeSelectedItemFromAdapter();
                    }
                    dialog.dismiss();
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                }
            });
        } catch (KeyStoreException e) {
            Log.e("MOBILEID", "Erro ao remover certificado", e);
            // A key store failure is logged and rethrown unchecked, with its cause, after the
            // progress dialog is dismissed.
            dialog.dismiss();
            throw new RuntimeException(getString(R.string.cert_removed_error), e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_certificate);
        try {
            // getSupportActionBar returns null when the theme has no action bar. The catch
            // swallows the resulting exception so the screen still loads.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
            //do nothing...
        }
        populateFragmentWithCertificates();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Up closes this screen, but the call still falls through to the superclass, whose
            // result is returned.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    public void populateFragmentWithCertificates() {
        try {
            KeyStoreServiceFactory ksfactory = new KeyStoreServiceFactory(this, "YOUR_APPLICATION_TOKEN");
            List<CSCertificate> certificates = ksfactory.newInstanceOfDeviceKeyStoreService(null).getCertificates();
            // An empty store ends the activity right after a toast, since there is nothing to
            // remove.
            if (certificates.isEmpty()) {
                String message = "Não existem certificados válidos para remoção.";
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                finish();
            } else {
                PopupListFragment popupFrag = (PopupListFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentForListing);
                popupFrag.setCertificateListModel(certificates);
            }
        } catch (Exception e) {
            // Any failure, including a failed lookup or cast of the fragment, becomes a message
            // dialog with the exception text, and the activity stays open.
            String msg = e.getMessage();
            DialogMessage.showMessage(msg, this);
        }
    }
}
