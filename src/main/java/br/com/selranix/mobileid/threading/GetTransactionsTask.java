/*
 * Posts a filter to the server's /transaction/history endpoint off the main thread: the device
 * code, the date range, status, type, page and page size. The reply must parse as a JSON array.
 * onPostExecute then broadcasts either that array text or the literal "error" to receivers in this
 * app, which must check for that value before parsing.
 */
package br.com.selranix.mobileid.threading;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import br.com.selranix.mobileidframework.connection.ConnectionService;

/**
 * Asks the server for one page of the device's transaction history and broadcasts
 * ACTION_GET_TRANSACTIONS with "transaction_list": the JSON array, or "error".
 */
public class GetTransactionsTask extends AsyncTask<Void, Void, String> {
    public static final String ACTION_GET_TRANSACTIONS = "br.com.selranix.mobileid.ACTION_GET_TRANSACTIONS";

    private final String deviceToken;
    private final String dateFrom;
    private final String dateTo;
    private final String status;
    private final String type;
    private final int page;
    private final int pageSize;
    private final Context context;

    public GetTransactionsTask(String deviceToken, String dateFrom, String dateTo, String status, String type,
                               int page, int pageSize, Context context) {
        this.deviceToken = deviceToken;
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
        this.status = status;
        this.type = type;
        this.page = page;
        this.pageSize = pageSize;
        // Only the application context is kept, so the task does not hold an activity.
        this.context = context.getApplicationContext();
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            JSONObject request = new JSONObject()
                    .put("deviceCode", deviceToken)
                    .put("dateFrom", dateFrom)
                    .put("dateTo", dateTo)
                    .put("status", status)
                    .put("type", type)
                    .put("page", page)
                    .put("pageSize", pageSize);
            ConnectionService connection = new ConnectionService(context);
            String reply = connection.postRequest(connection.getServer() + "/transaction/history", request.toString());
            // Re-parsing checks that the reply is an array; an object or other text throws and is
            // reported as "error".
            return new JSONArray(reply).toString();
        } catch (Exception e) {
            // Any failure, from the network or from parsing, is logged with its stack trace and
            // collapsed into "error".
            Log.e(GetTransactionsTask.class.getSimpleName(), "transaction history", e);
            return "error";
        }
    }

    @Override
    protected void onPostExecute(String transactions) {
        Intent intent = new Intent(ACTION_GET_TRANSACTIONS);
        // The package restricts the broadcast to this app's own receivers.
        intent.setPackage(context.getPackageName());
        intent.putExtra("transaction_list", transactions);
        context.sendBroadcast(intent);
    }
}
