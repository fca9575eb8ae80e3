/*
 * Lets the user pick a certificate from the device key store to renew and hands it to
 * RenovacaoInicio. The launching extras may carry a CertificateID and an idPedido. When the
 * CertificateID has a serial number, the list is narrowed to certificates with that serial.
 * Otherwise it holds only unexpired, valid certificates whose metadata identity type is "cpf". The
 * chosen certificate, password and idPedido go out in the intent, and a RESULT_OK that comes back
 * is passed to this activity's caller before it closes.
 */
package br.com.selranix.mobileid.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import br.com.selranix.mobileid.DialogMessage;
import br.com.selranix.mobileid.R;
import br.com.selranix.mobileid.RenovacaoInicio;
import br.com.selranix.mobileidframework.keystore.CSCertificate;
import br.com.selranix.mobileidframework.keystore.KeyStoreServiceFactory;
import br.com.selranix.mobileidframework.services.MetadataServices;
import br.com.selranix.mobileidframework.services.modelo.CertificateID;
import br.com.selranix.mobileidframework.services.modelo.Metadata;
import br.com.selranix.mobileidframework.utils.CertificateTool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public class CertificateRenew extends AppCompatActivity implements PopupListFragment.OnCertificateSelectedListener {

    /**
     * Both fields stay null when the activity starts without extras, and a null certificateID
     * switches the listing to the metadata-based filter.
     */
    private CertificateID certificateID;
    private String idPedido;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, such as a cancel, leaves this list open so another certificate can be
        // chosen. The request code is not compared.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onCertificateSelected(char[] password, CSCertificate certificate) {

        Intent intent = new Intent(getApplicationContext(), RenovacaoInicio.class);
        intent.putExtra("certificate", certificate);
        intent.putExtra("password", password);
        intent.putExtra("idPedido", idPedido);
        // 3 is the request code, and the result arrives in onActivityResult above.
        startActivityForResult(intent, 3);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            certificateID = new CertificateID.Builder().fromBundle(extras).build();
            idPedido = extras.getString("idPedido");
        }


        setContentView(R.layout.activity_certificate);
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
            //do nothing
        }


        populateFragmentWithCertificates();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    public void populateFragmentWithCertificates() {
        try {
            KeyStoreServiceFactory factory = new KeyStoreServiceFactory(this, "YOUR_APPLICATION_TOKEN");

            List<CSCertificate> certificates = factory.newInstanceOfDeviceKeyStoreService(null).getCertificates();
            List<CSCertificate> list = new ArrayList<CSCertificate>();

            for (CSCertificate l : certificates) {

                boolean isValid = true;
                // An empty serial is treated like no serial. With a serial, expiry, validity and
                // metadata are not checked at all.
                if (certificateID != null && certificateID.getSerialNumber() != null && !certificateID.getSerialNumber().equals("")) {
                    BigInteger serialNumber = l.getSerialNumber();
                    // The requested serial is read as hexadecimal: "1A" gives 26, which must equal
                    // the certificate's serial. A non-hex string throws and ends up in the catch
                    // below.
                    BigInteger hexSerialNumber = new BigInteger(certificateID.getSerialNumber(), 16);
                    if (!hexSerialNumber.equals(serialNumber))
                        isValid = false;

                } else {
                    MetadataServices metadataServices = new MetadataServices(getApplicationContext());
                    Metadata metadata = metadataServices.getMetadataForCertificate(l.getCert());
                    // A certificate without metadata, or with an identity type other than "cpf",
                    // is skipped outright.
                    if (metadata == null || (!metadata.getIdentityType().equals("cpf")))
                        continue;

                    Boolean isExpired = CertificateTool.isExpired(l);
                    Boolean certIsValid = CertificateTool.isValid(l, getApplicationContext());
                    isValid = !isExpired && certIsValid;
                }
                if (isValid)
                    list.add(l);
            }

            if (list.isEmpty()) {
                String message = "Não existem certificados válidos para renovação.";
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                finish();
            } else {
                PopupListFragment popupFrag = (PopupListFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentForListing);
                popupFrag.setCertificateListModel(list);
            }
        } catch (Exception e) {
            String msg = e.getMessage();
            DialogMessage.showMessage(msg, this);
        }
    }
}
