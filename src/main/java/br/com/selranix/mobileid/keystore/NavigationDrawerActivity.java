package br.com.selranix.mobileid.keystore;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import br.com.selranix.mobileid.R;

/**
 * Installs a certificate from the certificate folder: lists its .pfx and .p12 files.
 */
public class NavigationDrawerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigation_drawer);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.container, new FileKeyStoreListFragment()).commit();
        }
    }
}
