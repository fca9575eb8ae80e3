/*
 * Runs the order lookup off the main thread and reports it by broadcast instead of a callback.
 * doInBackground returns the server's reply as JSON text, and onPostExecute sends it to this app's
 * receivers.
 */
package br.com.selranix.mobileid.threading;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import org.json.JSONObject;

import br.com.selranix.mobileidframework.services.EmissaoServices;

/**
 * Looks up an issuance order by its id, holder name and authorisation code, and broadcasts
 * ACTION_GET_CERTIFICATE_REQUEST with the order JSON in "certificate_request".
 */
public class GetCertificateOrderRequestTask extends AsyncTask<Void, Void, String> {
    public static final String ACTION_GET_CERTIFICATE_REQUEST = "br.com.selranix.mobileid.ACTION_GET_CERTIFICATE_REQUEST";

    private final String requestId;
    private final String name;
    private final String authCode;
    private final Context context;

    public GetCertificateOrderRequestTask(String requestId, String name, String authCode, Context context) {
        this.requestId = requestId;
        this.name = name;
        this.authCode = authCode;
        // The application context is kept so the task does not hold an activity that may finish
        // before it completes.
        this.context = context.getApplicationContext();
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            return new EmissaoServices(context).getInformacaoPedido(new JSONObject()
                    .put("referenceCode", requestId)
                    .put("name", name)
                    .put("authCode", authCode)).toString();
        } catch (Exception e) {
            // Any failure yields an empty JSON object, so receivers always get parseable text.
            return "{}";
        }
    }

    @Override
    protected void onPostExecute(String order) {
        Intent intent = new Intent(ACTION_GET_CERTIFICATE_REQUEST);
        // Setting the package limits delivery to receivers in this app.
        intent.setPackage(context.getPackageName());
        intent.putExtra("certificate_request", order);
        context.sendBroadcast(intent);
    }
}
