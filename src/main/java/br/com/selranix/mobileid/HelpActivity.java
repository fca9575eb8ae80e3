/*
 * Builds the help screen in code as a single TextView holding the help_text string, padded by 32
 * pixels on each side.
 */
package br.com.selranix.mobileid;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the app's help text.
 */
public class HelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setPadding(32, 32, 32, 32);
        text.setText(R.string.help_text);
        setContentView(text);
    }
}
