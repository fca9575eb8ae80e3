/*
 * Screen shown for an empty keystore; its button opens NavigationDrawerActivity and finishes this
 * activity, so going back does not return to it.
 */
package br.com.selranix.mobileid.keystore;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import br.com.selranix.mobileid.R;

public class EmptyKeyStoreActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_empty_key_store);
    }

    public void showInstallCertificateButton(View v) {
        Intent it = new Intent(this, NavigationDrawerActivity.class);
        startActivity(it);
        finish();
    }
}
