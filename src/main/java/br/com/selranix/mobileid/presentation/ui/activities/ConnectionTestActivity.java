/*
 * Runs an internet check when the user asks for one. Tapping the test button shows a blocking
 * progress dialog, runs ConnectionService.isInternetAvailable in a background AsyncTask, dismisses
 * the dialog, and then shows an ok or not-ok message on the main thread.
 */
package br.com.selranix.mobileid.presentation.ui.activities;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import br.com.selranix.mobileid.DialogMessage;
import br.com.selranix.mobileid.R;
import br.com.selranix.mobileidframework.connection.ConnectionService;

public class ConnectionTestActivity extends AppCompatActivity {
    private ProgressDialog progressDialog;
    /**
     * One listener for the screen; only the btnTest id starts a test, and other ids are ignored.
     */
    private View.OnClickListener OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int i = view.getId();
            if (i ==R.id.btnTest) {
                testConnection();
            }
        }
    };

    /**
     * Expects showTestingMessage to have run first, because progressDialog is only assigned there.
     */
    private void hideMessage(){
        progressDialog.dismiss();
    }

    private void showTestingMessage(){
        progressDialog = ProgressDialog.show(this, "", getString(R.string.testing_connection), true);
    }

    private void testConnection(){
        showTestingMessage();
        CheckConnectionTask task = new CheckConnectionTask();
        task.execute();

    }

    private class CheckConnectionTask extends AsyncTask<Void, Void, Boolean>{

        @Override
        protected Boolean doInBackground(Void... param) {
            // Runs off the main thread, so the network check does not freeze the screen.
            ConnectionService instance = new ConnectionService(getBaseContext());
            Boolean connected =  instance.isInternetAvailable();
            hideMessage();
            return  connected;
        }

        @Override
        protected void onPostExecute(Boolean connected) {
            // A false result selects test_connection_nok and true selects test_connection_ok.
            // onPostExecute runs on the main thread, where the dialog can be shown.
            String message = !connected ? ConnectionTestActivity.this.getString(R.string.test_connection_nok) : ConnectionTestActivity.this.getString(R.string.test_connection_ok);
            DialogMessage.showMessage(message, ConnectionTestActivity.this, false);
        }


    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connection_test);
        // Any exception in this block, such as a missing action bar, is caught and ignored. The
        // button wiring comes after it in the same block, so it is skipped too.
        try{
            // Show the Up button in the action bar.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            Button btn = findViewById(R.id.btnTest);
            btn.setOnClickListener(OnClickListener);
        }catch(Exception e){
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The Up arrow closes this screen, and the item is still passed to super.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
