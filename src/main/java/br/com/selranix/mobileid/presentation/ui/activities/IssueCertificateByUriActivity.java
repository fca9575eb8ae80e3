/*
 * Looks up a certificate issue order from a request id, name and auth code that arrive as intent
 * extras and can be edited on screen. Search starts GetCertificateOrderRequestTask with the three
 * values and shows a progress dialog. The result comes back as a broadcast with action
 * ACTION_GET_CERTIFICATE_REQUEST, caught by requestReceiver, which is registered in onResume and
 * unregistered in onPause. A JSON reply whose status is "true" opens EmissaoConfirmarPedido, and
 * when that screen returns RESULT_OK this one opens MainActivityTabbed2 and finishes.
 */
package br.com.selranix.mobileid.presentation.ui.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;

import br.com.selranix.mobileid.DialogMessage;
import br.com.selranix.mobileid.EmissaoConfirmarPedido;
import br.com.selranix.mobileid.MainActivity;
import br.com.selranix.mobileid.MainActivityTabbed2;
import br.com.selranix.mobileid.R;
import br.com.selranix.mobileid.threading.GetCertificateOrderRequestTask;

import org.json.JSONException;
import org.json.JSONObject;

public class IssueCertificateByUriActivity extends AppCompatActivity {
    private ProgressDialog progressDialog;
    /**
     * Request code passed to startActivityForResult; onActivityResult checks only the result code,
     * not this value.
     */
    private int ISSUE_INIT = 101;

    TextView requestIdView;
    TextView nameView;
    TextView authCodeView;
    Button searchButton;

    private View.OnClickListener OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int i = view.getId();
            if (i == R.id.btnSearch) {
                searchCertificateRequest();
            }
        }
    };

    /**
     * Dismisses the progress dialog on every matching broadcast, error replies included. The reply
     * is a JSON string carried in the "certificate_request" extra.
     */
    private final BroadcastReceiver requestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            hideAnimation();
            if (intent.getAction().equalsIgnoreCase(GetCertificateOrderRequestTask.ACTION_GET_CERTIFICATE_REQUEST)) {
                try {
                    String request = intent.getStringExtra("certificate_request");
                    JSONObject data =  new JSONObject(request);
                    String status = data.getString("status");

                    // Status is compared as the text "true"; any other value shows
                    // issue_invalid_request. A reply with no status key throws JSONException and
                    // ends in the error message instead.
                    if (status.equals("true")){
                        Intent it = new Intent(IssueCertificateByUriActivity.this, EmissaoConfirmarPedido.class);
                        // The confirmation screen receives the fixed issuer type CERTIMANAGER plus
                        // the whole reply as JSON text.
                        it.putExtra("tipoEmitente", "CERTIMANAGER");
                        it.putExtra("responseData", data.toString());
                        IssueCertificateByUriActivity.this.startActivityForResult(it, ISSUE_INIT);
                    }else{
                        DialogMessage.showMessage(getString(R.string.issue_invalid_request), IssueCertificateByUriActivity.this, false);
                    }
                } catch (JSONException e) {
                    DialogMessage.showMessage(getString(R.string.issue_error_getting_data), IssueCertificateByUriActivity.this, false);
                }

            }
        }
    };

    /**
     * progressDialog exists only after a search has started, hence the null check.
     */
    private void hideAnimation(){
        if (progressDialog != null){
            progressDialog.dismiss();
        }
    }

    private void loadData(){
        // getExtras must be non-null. A missing key yields null, which leaves that field empty.
        String requestId = getIntent().getExtras().getString("requestId");
        String name = getIntent().getExtras().getString("firstName");
        String authcode = getIntent().getExtras().getString("authCode");

        requestIdView.setText(requestId);
        nameView.setText(name);
        authCodeView.setText(authcode);
    }

    private void searchCertificateRequest(){
        // Reads the on-screen fields rather than the extras, so the user's edits are what the task
        // receives.
        String requestId = requestIdView.getText().toString();
        String name = nameView.getText().toString();
        String authCode = authCodeView.getText().toString();

        showAnimation();

        // The task's result reaches this screen only through the broadcast handled by
        // requestReceiver.
        GetCertificateOrderRequestTask task = new GetCertificateOrderRequestTask(requestId, name, authCode, getBaseContext());
        task.execute();
    }

    private void showAnimation(){
        progressDialog = ProgressDialog.show(this, "",
                getString(R.string.issue_searching_order), true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a confirmed issue leaves this flow; cancelling the confirmation screen returns here
        // with the fields intact.
        if (resultCode == Activity.RESULT_OK){
            Intent it = new Intent(IssueCertificateByUriActivity.this, MainActivityTabbed2.class);
            startActivity(it);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_issue_certificate_by_uri);

        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        requestIdView = findViewById(R.id.edtRequestId);
        nameView = findViewById(R.id.edtName);
        authCodeView = findViewById(R.id.edtAuthCode);

        searchButton = findViewById(R.id.btnSearch);
        searchButton.setOnClickListener(OnClickListener);

        loadData();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Up starts MainActivity explicitly before finishing, instead of returning to whatever
            // screen lies below.
            Intent initialIntent = new Intent(this, MainActivity.class);
            IssueCertificateByUriActivity.this.startActivity(initialIntent);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Pairs with the registration in onResume, on the same base context, so the receiver stops
        // while the screen is paused.
        IssueCertificateByUriActivity.this.getBaseContext().unregisterReceiver(requestReceiver);
        super.onPause();
    }

    @RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
    @Override
    public void onResume() {
        super.onResume();

        final IntentFilter intentFilter = new IntentFilter(GetCertificateOrderRequestTask.ACTION_GET_CERTIFICATE_REQUEST);
        // Registers only on SDK O and newer, with RECEIVER_NOT_EXPORTED so broadcasts from other
        // apps are not delivered to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            IssueCertificateByUriActivity.this.getBaseContext().registerReceiver(requestReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        }
    }
}
