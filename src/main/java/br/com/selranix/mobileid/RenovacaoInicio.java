/*
 * Renews a certificate in two round trips to the issuing service. inicioRenovacao checks the typed
 * order number and asks for a challenge, sending the certificate's serial number and issuer.
 * ConsultaDesafio runs that request off the UI thread and hands the reply to processaDesafio,
 * which signs the challenge with the certificate and password received in onCreate and sends the
 * signature with the order number through ConsultaRenovacao. processaRenovacao then opens the
 * confirmation screen, and RESULT_OK from it finishes this screen with RESULT_OK. Each request
 * shows a dialog in the shared progressDialog field, and that task's onPostExecute dismisses it.
 */
package br.com.selranix.mobileid;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import br.com.selranix.mobileidframework.keystore.CSCertificate;
import br.com.selranix.mobileidframework.services.CertisignerServices;
import br.com.selranix.mobileidframework.services.EmissaoServices;

import org.json.JSONException;
import org.json.JSONObject;
import org.spongycastle.util.encoders.Base64;

public class RenovacaoInicio extends AppCompatActivity {

    /**
     * Request code for the confirmation screen; onActivityResult does not compare against it, so
     * only the result code matters.
     */
    private static final int RENOVACAO_INICIO = 101;
    /**
     * Maximum number of characters accepted for the order number in inicioRenovacao.
     */
    private static final int DIGITOS_PEDIDO_GAR = 10;
    private CSCertificate certificate;
    /**
     * Certificate password from the launching intent, handed unchanged to the challenge signing
     * call.
     */
    private char[] password;
    private AlertDialog dialog;
    /**
     * Read from the intent in onCreate, then overwritten from the text field on each
     * inicioRenovacao call, so the typed value goes into the renewal body.
     */
    private String idPedido;
    private ProgressDialog progressDialog;

    /**
     * Shows a modal message whose single "ok" button just cancels it; each call replaces the
     * dialog reference.
     */
    private void alerta(String mensagem)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(mensagem).setTitle("Atenção");
        builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
               dialog.cancel();
            }
        });

        dialog = builder.create();
        dialog.show();
    }

    /**
     * If a put fails, a toast is shown and the object is returned with whatever was already put,
     * and inicioRenovacao still sends it.
     */
    private JSONObject montaDesafio() {

        JSONObject desafio = new JSONObject();

        try {
            desafio.put("serialNumber", certificate.getSerialNumberFormatted());
            desafio.put("issuer", certificate.getIssuerComplete());

        } catch (JSONException e) {
            Toast.makeText(this, "Não foi possível montar dados para pedido do desafio.", Toast.LENGTH_LONG).show();

            e.printStackTrace();
        }

        return desafio;
    }

    /**
     * A status of "false", compared as text so a JSON boolean or string both match, only shows the
     * server message. Otherwise the Base64 challenge is decoded and signed with the digest
     * algorithm the server named, and referenceCode, the numeric order number and the signature go
     * into the renewal request.
     */
    private void processaDesafio(String jsonObj) {

        try {
            JSONObject json = new JSONObject(jsonObj);

            if (json.get("status").toString().equals("false")) {

                alerta("Erro ao processar resposta do servidor :\n " + json.get("message").toString());

            } else {

                // Stays open until ConsultaRenovacao finishes; the earlier dialog was already
                // dismissed by ConsultaDesafio.
                progressDialog = ProgressDialog.show(this, "", "Procurando dados do pedido, aguarde...", true);

                String challenge = json.getString("challenge");
                String digestAlgorithm = json.getString("digestAlgorithm");

                byte[] challengeBytes = Base64.decode(challenge);

                CertisignerServices certisignerServices = new CertisignerServices(this, "YOUR_SENDER_ID");
                String signedChallenge = certisignerServices.signChanllenge(challengeBytes, digestAlgorithm, certificate, password);

                Base64.encode(signedChallenge.getBytes());

                JSONObject body = new JSONObject();
                body.put("referenceCode", json.getString("referenceCode"));
                // Any non-digit throws and ends in the catch below.
                body.put("idPedido", Long.parseLong(idPedido));
                body.put("renewalSignature", new String(signedChallenge));

                ConsultaRenovacao consultaRenovacao = new ConsultaRenovacao(body);
                consultaRenovacao.execute();
            }

        } catch (Exception e) {

            // Reached by the unparseable "Erro" reply, a missing key, a signing error or a
            // non-numeric order number; if the failure comes before the new dialog is shown,
            // progressDialog still refers to the one ConsultaDesafio dismissed.
            e.printStackTrace();
            progressDialog.dismiss();
            alerta("Erro ao processar resposta do servidor :\n " + e.getMessage());
        }
    }

    /**
     * A "false" status shows the server message as a toast; otherwise the whole raw reply goes to
     * the confirmation screen with issuer type "GAR", and its result comes back in
     * onActivityResult.
     */
    private void processaRenovacao(String jsonObj) {

        try {

            JSONObject json = new JSONObject(jsonObj);

            if (json.getString("status").equals("false")) {
                String message = json.getString("message");
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();

            } else {
                Intent it = new Intent(this, EmissaoConfirmarPedido.class);

                it.putExtra("tipoEmitente", "GAR");
                it.putExtra("responseData", jsonObj);

                startActivityForResult(it, RENOVACAO_INICIO);
            }

        } catch (JSONException e) {
            // Also reached when the task returned "Erro", since that text is not JSON.
            Toast.makeText(this, "Falha ao buscar o número do pedido.", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * Example: "" and "12345678901" (11 characters) are rejected with an alert; "1234567890"
     * passes here and becomes a number only in processaDesafio.
     */
    public void inicioRenovacao(View view) {

        EditText txtIdPedido = findViewById(R.id.txtPedIdRenovacao);

        this.idPedido = txtIdPedido.getText().toString();

        // Only the length is checked here, 1 to 10 characters; the digits are validated later by
        // parseLong.
        if (this.idPedido.isEmpty() || this.idPedido.length() > this.DIGITOS_PEDIDO_GAR) {

            new AlertDialog.Builder(this)
                    .setTitle("Atenção")
                    .setMessage("Informar Número do Pedido válido.")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        // Empty handler: the button only closes the alert, leaving the field for
                        // correction.
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    })
                    .show();
        } else {

            progressDialog = ProgressDialog.show(this, "", "Solicitando renovação, aguarde...", true);
            JSONObject jsonObj = montaDesafio();

            ConsultaDesafio consultaDesafio = new ConsultaDesafio(jsonObj);
            consultaDesafio.execute();
        }
    }

    /**
     * Requests the challenge in the background and passes the reply text to processaDesafio on the
     * UI thread.
     */
    class ConsultaDesafio extends AsyncTask<String, Void, String> {

        private JSONObject desafioBody;

        public ConsultaDesafio(JSONObject desafioBody) {

            this.desafioBody = desafioBody;
        }

        @Override
        protected String doInBackground(String... params) {

            EmissaoServices emissaoServices = new EmissaoServices(getBaseContext());
            // Returned if the service throws JSONException; it is not valid JSON, so
            // processaDesafio's parse fails and shows the error.
            String response = "Erro";

            try {
                JSONObject retorno = emissaoServices.getDesafio(this.desafioBody);
                response = retorno.toString();

            } catch (JSONException e) {

                e.printStackTrace();
            }

            return response;
        }

        /**
         * Dismissing first matters because processaDesafio may put a new dialog in the same field.
         */
        @Override
        protected void onPostExecute(String result) {
            progressDialog.dismiss();
            super.onPostExecute(result);

            processaDesafio(result);
        }
    }

    /**
     * Sends the signed renewal body in the background and passes the reply text to
     * processaRenovacao.
     */
    class ConsultaRenovacao extends AsyncTask<String, Void, String> {

        private JSONObject renovacaoBody;

        public ConsultaRenovacao(JSONObject renovacaoBody) {

            this.renovacaoBody = renovacaoBody;
        }

        @Override
        protected String doInBackground(String... params) {

            EmissaoServices emissaoServices = new EmissaoServices(getBaseContext());
            // This non-JSON text makes processaRenovacao's parse fail and show its failure toast.
            String response = "Erro";

            try {
                JSONObject retorno = emissaoServices.getRenovacao(this.renovacaoBody);
                response = retorno.toString();

            } catch (JSONException e) {

                e.printStackTrace();
            }

            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            progressDialog.dismiss();
            super.onPostExecute(result);

            processaRenovacao(result);
        }
    }

    /**
     * RESULT_OK from the confirmation screen is passed up and closes this screen; any other result
     * leaves it open for another attempt.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent it) {
        super.onActivityResult(requestCode, resultCode, it);

        if (resultCode == RESULT_OK) {

            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Expects extras "certificate", "password" and "idPedido"; a launch without extras fails at
     * the first read. The order number is put into the field so the user can confirm or edit it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_renovacao_inicio);

        Bundle it = getIntent().getExtras();

        this.certificate = (CSCertificate) it.get("certificate");
        this.password = it.getCharArray("password");
        this.idPedido = it.getString("idPedido");

        EditText txtIdPedido = findViewById(R.id.txtPedIdRenovacao);
        txtIdPedido.setText(this.idPedido);

        // Failure to enable the Up button, for instance with no support action bar, is ignored.
        try {

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        }catch (Exception e){

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main_activity_tab_orange, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here; Home/Up closes this screen.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;

        }else if (id == android.R.id.home) {
            // After finishing, the call still falls through to the superclass.
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
