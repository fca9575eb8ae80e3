package br.com.selranix.mobileid.settings;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import br.com.selranix.mobileid.R;

/**
 * Hosts the pending requests list (ListTransactions) inside the swipe layout it looks up; it is
 * the parent of RequestActivity, so a request opened from a notification goes back here.
 */
public class ListTransactionsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_transactions);
    }
}
