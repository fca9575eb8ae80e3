/*
 * Loads four proxy preferences into their edit fields on create and writes them back on save. KEYS
 * and FIELDS are paired by index, so both arrays must keep the same length and order.
 */
package br.com.selranix.mobileid.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import br.com.selranix.mobileid.R;

/**
 * Edits the proxy that ConnectionService uses: pref_proxy_host, _port, _user and _password.
 */
public class ProxySettingsActivity extends AppCompatActivity {
    private static final String[] KEYS = {"pref_proxy_host", "pref_proxy_port", "pref_proxy_user", "pref_proxy_password"};
    private static final int[] FIELDS = {R.id.edtProxyHost, R.id.edtProxyPort, R.id.edtProxyUser, R.id.edtProxyPassword};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_proxy_settings);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // An unset preference shows as an empty field.
        for (int i = 0; i < KEYS.length; i++) {
            ((EditText) findViewById(FIELDS[i])).setText(settings.getString(KEYS[i], ""));
        }
    }

    public void saveProxy(View view) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        for (int i = 0; i < KEYS.length; i++) {
            // Values are trimmed, and an empty field is stored as an empty string rather than
            // removed.
            editor.putString(KEYS[i], ((EditText) findViewById(FIELDS[i])).getText().toString().trim());
        }
        // apply writes asynchronously, so the screen can finish at once.
        editor.apply();
        finish();
    }
}
