package br.com.selranix.mobileidframework.services.threading;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import br.com.selranix.mobileidframework.connection.ConnectionService;

import org.json.JSONObject;

/**
 * Sends an error report about a certificate operation to the server's log endpoint. Reporting is
 * best effort: any failure is only written to the device log.
 */
public class LoggingServiceTask extends AsyncTask<String, String, String> {

    private static final String URL_LOG = "/log";

    private String deviceCode;
    private String message;
    private String issuer;
    private String issuerDN;
    private String serialNumber;
    private String publicKey;
    private Context context;

    /**
     * publicKey takes the certificate's Base64 public key, or the CSR when no certificate was
     * issued.
     */
    public LoggingServiceTask(String deviceCode, String message, String issuer, String issuerDN,
                              String serialNumber, String publicKey, Context context) {
        this.deviceCode = deviceCode;
        this.message = message;
        this.issuer = issuer;
        this.issuerDN = issuerDN;
        this.serialNumber = serialNumber;
        this.publicKey = publicKey;
        this.context = context;
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            JSONObject log = new JSONObject();
            log.put("deviceCode", deviceCode);
            log.put("message", message);
            log.put("issuer", issuer);
            log.put("issuerDN", issuerDN);
            log.put("serialNumber", serialNumber);
            log.put("publicKey", publicKey);

            ConnectionService connectionService = new ConnectionService(context);
            return connectionService.postRequest(connectionService.getServer() + URL_LOG, log.toString());
        } catch (Exception e) {
            Log.w("LoggingServiceTask", "Falha ao enviar log", e);
            return null;
        }
    }
}
