/*
 * Lists every stored TOTP alias with its current code, and opens InsertOTPActivity for the alias
 * the user taps. onCreate sets up a client-scope AndroidOtpFactory and computes one code per alias
 * from its TotpGenerator. The results are bound to the list through ChooseOTPAdapter. Codes are
 * computed only once, so the list shows the values from when the screen was created.
 */
package br.com.selranix.mobileid.presentation.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import br.com.selranix.mobileid.R;
import br.com.selranix.mobileid.domain.model.OtpItem;
import br.com.selranix.mobileidframework.services.otp.AndroidOtpFactory;
import br.com.selranix.totp.Scope;
import br.com.selranix.totp.TotpValue;
import br.com.selranix.totp.clientside.TotpGenerator;
import br.com.selranix.totp.exceptions.TotpSeedNotFoundException;

import java.util.ArrayList;
import java.util.List;

public class ChooseOTPListActivity extends AppCompatActivity {

    private AndroidOtpFactory factoryClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_otplist);

        ActionBar ab = getSupportActionBar();
        ab.hide();

        factoryClient = new AndroidOtpFactory(Scope.CLIENT);
        // initialize has to run before getTotpGenerator is asked for the generator.
        factoryClient.initialize(this);

        TotpGenerator totpGenerator = factoryClient.getTotpGenerator();
        List<String> listAllAliases = totpGenerator.listAllAliases();

        // Declared final so the click listener can read it by position.
        final List<OtpItem> otpItems = new ArrayList<>();

        try {
            for (String alias : listAllAliases) {
                TotpValue totpValue = totpGenerator.calculateCurrentTotpAsTotpValue(alias);
                otpItems.add(new OtpItem(alias, totpValue.getTotpValue()));
            }
        } catch (TotpSeedNotFoundException e) {
            // If one alias has no seed, the method returns before the list is set up, so not even
            // the aliases that worked are shown.
            Toast.makeText(this, "Não foi possível gerar o token", Toast.LENGTH_LONG).show();
            return;
        }

        ListView otpListView = findViewById(R.id.otpListView);

        // The resource argument 0 goes unused, because the adapter inflates its own row layout.
        ChooseOTPAdapter customAdapter = new ChooseOTPAdapter(this, 0, otpItems);
        otpListView.setAdapter(customAdapter);

        otpListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getApplicationContext(), InsertOTPActivity.class);
                // The raw alias is passed under "Alias", not the friendly name shown in the row.
                intent.putExtra("Alias", otpItems.get(position).getAlias());
                ChooseOTPListActivity.this.startActivity(intent);
            }
        });
    }
}
