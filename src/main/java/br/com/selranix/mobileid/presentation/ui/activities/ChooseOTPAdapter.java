/*
 * Shows each OtpItem as a list row with a readable name and its TOTP value. getView inflates a new
 * activity_otp_item row on every call, without reusing convertView, and fills it from the item at
 * that position.
 */
package br.com.selranix.mobileid.presentation.ui.activities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import br.com.selranix.mobileid.R;
import br.com.selranix.mobileid.domain.model.OtpItem;

import java.util.List;

public class ChooseOTPAdapter extends ArrayAdapter<OtpItem> {
    public ChooseOTPAdapter(@NonNull Context context, int resource, @NonNull List<OtpItem> objects) {
        super(context, resource, objects);
    }

    /**
     * The alias "ENCRIPTED_OTP_SECRET" is shown as "Principal". Any other alias is shown up to its
     * first "<>", so "Work<>abc" shows "Work", and an alias without "<>" is shown whole.
     */
    private String friendlyAlias(String alias) {
        if(alias.equals("ENCRIPTED_OTP_SECRET")) {
            return "Principal";
        } else {
            return alias.split("<>")[0];
        }
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        OtpItem currentItemPerPosition = getItem(position);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.activity_otp_item, null);

        TextView otpName = view.findViewById(R.id.otpNameTextView);
        TextView lastNumber = view.findViewById(R.id.lastNumberTextVIew);

        otpName.setText(this.friendlyAlias(currentItemPerPosition.getAlias()));
        lastNumber.setText(currentItemPerPosition.getTotpValue());

        return view;
    }
}
