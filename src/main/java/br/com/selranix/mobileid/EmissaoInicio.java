/*
 * Drives the issuance flow across three screens. consultarPedido queries the server for the typed
 * order code on a background thread. A reply whose status is true opens the term acceptance screen
 * with the code and the reply JSON. onActivityResult then passes the accepted term's extras on to
 * EmissaoConfirmarPedido, and a confirmed issuance finishes this screen with RESULT_OK. The two
 * request codes tell the returning screens apart.
 */
package br.com.selranix.mobileid;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

import br.com.selranix.mobileidframework.services.EmissaoServices;

/**
 * Starts an issuance: looks the order up on the server, has its term accepted
 * (AcceptTermoActivity), then confirms it (EmissaoConfirmarPedido). RESULT_OK once issued.
 */
public class EmissaoInicio extends AppCompatActivity {
    private static final int ACEITE_TERMO = 1;
    private static final int CONFIRMAR_PEDIDO = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_emissao_inicio);
    }

    public void consultarPedido(View view) {
        // The code is read and trimmed on the main thread, before the worker starts.
        final String codPedido = ((EditText) findViewById(R.id.txtPedido)).getText().toString().trim();
        new Thread() {
            public void run() {
                String message;
                try {
                    // The network call runs off the main thread, and every UI change below is
                    // posted back with runOnUiThread.
                    final JSONObject pedido = new EmissaoServices(EmissaoInicio.this).getInformacaoPedido(new JSONObject().put("referenceCode", codPedido));
                    if (pedido.optBoolean("status")) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Intent intent = new Intent(EmissaoInicio.this, AcceptTermoActivity.class);
                                intent.putExtra("COD_PEDIDO", codPedido);
                                intent.putExtra("TIPO_EMITENTE", "CERTIMANAGER");
                                intent.putExtra("CONSULTA_INFO_RESPONSE_DATA", pedido.toString());
                                startActivityForResult(intent, ACEITE_TERMO);
                            }
                        });
                        // Returning here skips the error dialog at the end of the thread.
                        return;
                    }
                    // A reply without status true shows its own message, or the generic
                    // invalid-request text when it has none.
                    message = pedido.optString("message", getString(R.string.issue_invalid_request));
                } catch (Exception e) {
                    // Any exception, whether from the network or from JSON, gets the generic data
                    // error text.
                    message = getString(R.string.issue_error_getting_data);
                }
                final String error = message;
                runOnUiThread(new Runnable() {
                    public void run() {
                        DialogMessage.showMessage(error, EmissaoInicio.this);
                    }
                });
            }
        }.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ACEITE_TERMO && resultCode == RESULT_OK) {
            Intent intent = new Intent(this, EmissaoConfirmarPedido.class);
            intent.putExtra("tipoEmitente", data.getStringExtra("TIPO_EMITENTE"));
            intent.putExtra("responseData", data.getStringExtra("CONSULTA_INFO_RESPONSE_DATA"));
            intent.putExtra("termoHash", data.getStringExtra("TERMO_HASH"));
            startActivityForResult(intent, CONFIRMAR_PEDIDO);
        } else if (requestCode == ACEITE_TERMO) {
            Toast.makeText(this, R.string.cert_not_imported, Toast.LENGTH_LONG).show();
        } else if (requestCode == CONFIRMAR_PEDIDO && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
