/*
 * Shows a supplied certificate list and passes the chosen certificate, with the entered app
 * password, to the host activity. setCertificateListModel fills the adapter. A click opens a
 * password dialog only when the host implements OnCertificateSelectedListener. A valid password
 * calls the host back with both values. The host can then call removeSelectedItemFromAdapter,
 * which removes the item recorded by the last getCertificateFromPosition call.
 */
package br.com.selranix.mobileid.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import br.com.selranix.mobileid.R;
import br.com.selranix.mobileid.request.CertificateAdapter;
import br.com.selranix.mobileid.request.CertificateItem;
import br.com.selranix.mobileidframework.keystore.CSCertificate;
import br.com.selranix.mobileidframework.keystore.InvalidPasswordException;
import br.com.selranix.mobileidframework.keystore.PasswordService;

import java.util.ArrayList;
import java.util.List;

public class PopupListFragment extends ListFragment {
    private OnCertificateSelectedListener callback;
    private CertificateItem selectedItem;

    /**
     * Besides returning the certificate, records the item as selectedItem. A null item gives null.
     */
    public CSCertificate getCertificateFromPosition(int position) {
        CertificateAdapter adapter = (CertificateAdapter)this.getListAdapter();
        this.selectedItem = adapter.getItem(position);
        return this.selectedItem != null ? this.selectedItem.getCertificate() : null;
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // A host that does not implement the interface leaves callback null, and list clicks
            // then do nothing.
            this.callback = (OnCertificateSelectedListener)activity;
        } catch (ClassCastException ignored) {
            // The activity does not listen for certificate selection
        }

    }

    public void onListItemClick(ListView l, View v, final int position, long id) {
        if (this.callback != null) {
            LayoutInflater li = LayoutInflater.from(this.getActivity());
            final View promptsView = li.inflate(R.layout.alert_dialog_password, null);
            TextView messageView = promptsView.findViewById(R.id.password_view);
            messageView.setText(R.string.alert_dialog_app_password);
            AlertDialog.Builder alert = (new AlertDialog.Builder(this.getActivity())).setTitle(R.string.alert_dialog_app_password_title).setView(promptsView).setPositiveButton(R.string.alert_dialog_ok, null).setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            final AlertDialog alertDialog = alert.create();
            alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            alertDialog.show();
            // Attached after show() instead of through the builder, so a wrong password leaves the
            // dialog open with an error.
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    try {
                        EditText etPass = promptsView.findViewById(R.id.password_edit);
                        int passLength = etPass.length();
                        char[] pass = new char[passLength];
                        etPass.getText().getChars(0, passLength, pass, 0);
                        // The lookup happens before the password check, so selectedItem changes
                        // even when the password is then rejected.
                        CSCertificate cert = PopupListFragment.this.getCertificateFromPosition(position);
                        if (!new PasswordService(PopupListFragment.this.getActivity(), "YOUR_APP_ID").isPasswordValid(pass)) {
                            throw new InvalidPasswordException(PopupListFragment.this.getActivity().getString(R.string.wrong_password));
                        } else {
                            // The host is called before the dialog closes; if the callback throws,
                            // the dialog stays open showing the exception message.
                            PopupListFragment.this.callback.onCertificateSelected(pass, cert);
                            alertDialog.dismiss();
                        }
                    } catch (InvalidPasswordException ex) {
                        TextView error = promptsView.findViewById(R.id.error_message);
                        error.setText(R.string.wrong_password);
                    } catch (Exception ex_gen) {
                        Log.e("MOBILEID", "Exceção ocorreu após selecionar certificado", ex_gen);
                        TextView error = promptsView.findViewById(R.id.error_message);
                        error.setText(ex_gen.getMessage());
                    }

                }
            });
        }

    }

    /**
     * Removes the item from the last position lookup. Before any lookup, selectedItem is null.
     */
    public void removeSelectedItemFromAdapter() {
        CertificateAdapter adapter = (CertificateAdapter)this.getListAdapter();
        adapter.remove(this.selectedItem);
    }

    /**
     * Replaces the adapter on every call and keeps the input order, so list positions match
     * positions in certificates.
     */
    public void setCertificateListModel(List<CSCertificate> certificates) {
        List<CertificateItem> list = new ArrayList<>();

        for (CSCertificate cert : certificates) {
            list.add(new CertificateItem(cert));
        }

        this.setListAdapter(new CertificateAdapter(this.getActivity(), R.layout.list_certificate, list));
    }

    /**
     * The password arrives as the char array typed into the dialog, not as a String.
     */
    public interface OnCertificateSelectedListener {
        void onCertificateSelected(char[] password, CSCertificate certificate);
    }
}
