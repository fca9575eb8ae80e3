/*
 * Builds the about screen in code: it reads the installed package's version name and formats it
 * into the about_text string, shown in a padded TextView.
 */
package br.com.selranix.mobileid;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows what the app is and its version.
 */
public class ConfigurationAboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String version;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package leaves the version empty, so the about text still formats.
            version = "";
        }
        TextView text = new TextView(this);
        text.setPadding(32, 32, 32, 32);
        text.setText(getString(R.string.about_text, version));
        setContentView(text);
    }
}
