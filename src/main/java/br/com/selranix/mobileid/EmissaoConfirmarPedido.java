/*
 * Confirms a looked-up issuance order before the certificate is issued. onCreate parses the order
 * and copies its holder name, email and CPF into the intent before the inherited confirmation
 * screen reads them. When the user confirms, issueCertificate prepares the issuance with this
 * device's data and the parsed order, then asks the server to issue. Only a successful reply runs
 * the inherited issueCertificate.
 */
package br.com.selranix.mobileid;

import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.json.JSONObject;

import br.com.selranix.mobileid.keystore.AppPasswordIntermediateViews;
import br.com.selranix.mobileid.presentation.ui.activities.IssueCertificateByUriConfirmActivity;
import br.com.selranix.mobileidframework.notification.DeviceService;
import br.com.selranix.mobileidframework.services.BiConsumer;
import br.com.selranix.mobileidframework.services.CertisignerServices;
import br.com.selranix.mobileidframework.services.EmissaoServices;
import br.com.selranix.mobileidframework.utils.json.ResponseDataInformation;

/**
 * The holder-data confirmation of an order ("tipoEmitente", the order JSON "responseData" and,
 * after a term acceptance, "termoHash"): confirming issues the certificate and returns RESULT_OK.
 */
public class EmissaoConfirmarPedido extends IssueCertificateByUriConfirmActivity {
    private ResponseDataInformation responseData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // Unknown JSON properties are ignored, so extra server fields do not fail parsing. A
            // missing or malformed extra falls back to an empty ResponseDataInformation.
            responseData = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                    .readValue(getIntent().getStringExtra("responseData"), ResponseDataInformation.class);
        } catch (Exception e) {
            responseData = new ResponseDataInformation();
        }
        getIntent().putExtra("name", responseData.getName());
        getIntent().putExtra("email", responseData.getEmail());
        getIntent().putExtra("cpf", responseData.getCpf());
        // The superclass runs last, so it sees the holder extras put above.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void issueCertificate() {
        try {
            EmissaoServices emissaoServices = new EmissaoServices(this);
            // The device is described by its stable registration id, its model and the fixed OS
            // code "A".
            JSONObject device = new JSONObject()
                    .put("deviceCode", new DeviceService(this, "YOUR_APP_ID").getRegistrationId())
                    .put("deviceName", Build.MODEL)
                    .put("deviceOS", "A");
            emissaoServices.prepararEmissao(getIntent().getStringExtra("tipoEmitente"), device, responseData);
            String termoHash = getIntent().getStringExtra("termoHash");
            // A null term hash is sent as an empty string.
            new CertisignerServices(this, "YOUR_APP_ID").issueNewCertificate(termoHash == null ? "" : termoHash,
                    emissaoServices, new AppPasswordIntermediateViews(this), new BiConsumer<Boolean, String>() {
                        public void accept(final Boolean status, final String message) {
                            // The result is posted to the main thread before the toast and the
                            // inherited step touch the UI.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(EmissaoConfirmarPedido.this, message, Toast.LENGTH_LONG).show();
                                    if (status) {
                                        EmissaoConfirmarPedido.super.issueCertificate();
                                    }
                                }
                            });
                        }
                    });
        } catch (Exception e) {
            // Any failure while preparing, including building the JSON, is shown in a dialog and
            // the screen stays open.
            DialogMessage.showMessage(e.getMessage(), this);
        }
    }
}
