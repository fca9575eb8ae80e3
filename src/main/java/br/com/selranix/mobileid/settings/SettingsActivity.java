package br.com.selranix.mobileid.settings;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import br.com.selranix.mobileid.presentation.ui.activities.ConfigurationTabFragment;

/**
 * The settings list of the home's Configuracoes tab, on a screen of its own.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, ConfigurationTabFragment.newInstance(7)).commit();
        }
    }
}
