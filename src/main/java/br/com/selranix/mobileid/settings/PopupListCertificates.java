/*
 * Lists the certificates held in the device key store and lets the user register one of them after
 * entering the app password. onActivityCreated builds the key store service and fills the adapter
 * from its certificates, or shows an empty-state view when there are none. onListItemClick rejects
 * invalid or expired certificates and otherwise opens the password dialog through getPassword. A
 * valid password starts registration on a new thread, and its callback shows a toast, updates the
 * row image through changeBG and closes the progress dialog. _position is set in getPassword
 * before both the registration call and changeBG read it.
 */
package br.com.selranix.mobileid.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import br.com.selranix.mobileid.DialogMessage;
import br.com.selranix.mobileid.R;
import br.com.selranix.mobileid.request.CertificateAdapter;
import br.com.selranix.mobileid.request.CertificateItem;
import br.com.selranix.mobileidframework.connection.ConnectionService;
import br.com.selranix.mobileidframework.keystore.CSCertificate;
import br.com.selranix.mobileidframework.keystore.IKeyStoreService;
import br.com.selranix.mobileidframework.keystore.InvalidPasswordException;
import br.com.selranix.mobileidframework.keystore.KeyStoreServiceFactory;
import br.com.selranix.mobileidframework.keystore.PasswordService;
import br.com.selranix.mobileidframework.services.BiConsumer;
import br.com.selranix.mobileidframework.services.CertisignerServices;
import br.com.selranix.mobileidframework.services.MetadataServices;
import br.com.selranix.mobileidframework.utils.CertificateTool;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PopupListCertificates extends ListFragment {
    /**
     * Built in the same order as keyStoreService.getCertificates(), so a list position indexes
     * both lists.
     */
    private List<CertificateItem> listCertItem = new ArrayList<>();
    /**
     * Key store index of the certificate being registered. The background registration and
     * changeBG read this field rather than a captured value.
     */
    private int _position;
    private Context _context;
    private ProgressDialog progressDialog;
    private IKeyStoreService keyStoreService;

    public PopupListCertificates() {
        _position = 0;
    }

    /**
     * Sets the row image after a registration attempt: the metadata image when status is true and
     * one is found, otherwise the inactive drawable.
     */
    private void changeBG(boolean status) {
        CSCertificate csCertificate = this.keyStoreService.getCertificates().get(this._position);
        X509Certificate x509Certificate = csCertificate.getCert();
        ViewGroup listView = this.getListView();
        ImageView bg = null;
        String subjectDN = x509Certificate.getSubjectDN().toString();
        // A subject DN containing "e-cpf" in any letter case selects the e-CPF drawable; every
        // other DN selects the e-CNPJ one.
        int resource = subjectDN != null && subjectDN.toLowerCase().indexOf("e-cpf") > -1 ? R.drawable.ecpf_inativo : R.drawable.ecnpj_inativo;

        // getChildAt counts only visible rows, so the index is shifted by the first visible
        // position: position 7 with row 5 at the top gives child 2. A row scrolled out of view
        // gives a null child, the resulting exception is caught, and bg stays null.
        try {
            bg = listView.getChildAt(this._position - this.getListView().getFirstVisiblePosition()).findViewById(R.id.bgCertificado);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (status) {
            // With no row view there is nothing to update, not even the fallback drawable.
            if (bg == null) {
                return;
            }

            bg.setScaleType(ImageView.ScaleType.FIT_CENTER);
            ConnectionService connection = new ConnectionService(this._context);
            MetadataServices metadata = new MetadataServices(this._context);
            Uri imagePath = metadata.getImageForCertificate(x509Certificate, connection.getServer());
            // Without a metadata image, control falls through and the row gets the inactive
            // drawable, as on failure.
            if (imagePath != null) {
                bg.setImageURI(imagePath);
                return;
            }
        }

        if (bg != null) {
            bg.setImageResource(resource);
        }
    }

    /**
     * Adds the empty-state view next to the list and registers it as the list's empty view, so it
     * shows while the adapter has no items. Any failure is only logged.
     */
    private void showEmptyState() {
        try {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View emptyStateView = inflater.inflate(R.layout.empty_state_message, null);
            
            TextView empty_state_title = emptyStateView.findViewById(R.id.empty_state_title);
            TextView empty_state_message = emptyStateView.findViewById(R.id.empty_state_message);
            
            empty_state_title.setText(R.string.empty_identities_title);
            empty_state_message.setText(R.string.empty_identities_message);
            
            ViewGroup parent = (ViewGroup) getListView().getParent();
            if (parent != null) {
                parent.addView(emptyStateView);
                getListView().setEmptyView(emptyStateView);
            }
        } catch (Exception e) {
            Log.e("PopupListCertificates", "Erro ao exibir mensagem vazia", e);
        }
    }

    /**
     * Stores the position, then shows a password dialog that stays open on a wrong password.
     */
    public void getPassword(int position) {
        this._position = position;
        LayoutInflater li = LayoutInflater.from(this._context);
        final View promptsView = li.inflate(R.layout.alert_dialog_password, null);
        TextView v = promptsView.findViewById(R.id.password_view);
        v.setText(this.getString(R.string.activation_message));
        // The positive button gets a null listener here and a real one after show(), so a click
        // does not dismiss the dialog automatically.
        AlertDialog.Builder alert = (new AlertDialog.Builder(this._context)).setTitle(R.string.alert_dialog_app_password_title).setView(promptsView).setPositiveButton(R.string.alert_dialog_ok, null).setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        final AlertDialog alertDialog = alert.create();
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        alertDialog.show();
        // The button exists only after show().
        Button b = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                try {
                    EditText editText = promptsView.findViewById(R.id.password_edit);
                    int passwordLength = editText.length();
                    // The password is copied straight into a char array instead of being turned
                    // into a String.
                    final char[] passwordArray = new char[passwordLength];
                    editText.getText().getChars(0, passwordLength, passwordArray, 0);
                    if (!new PasswordService(PopupListCertificates.this._context, "YOUR_APP_ID").isPasswordValid(passwordArray)) {
                        throw new InvalidPasswordException(PopupListCertificates.this.getString(R.string.invalid_password));
                    }

                    // The prompt closes only after the password passes.
                    alertDialog.dismiss();
                    PopupListCertificates.this.progressDialog = ProgressDialog.show(PopupListCertificates.this._context, "", PopupListCertificates.this.getString(R.string.activating_certificate_message), true);
                    final CertisignerServices services = new CertisignerServices(getActivity(), "YOUR_APP_ID");
                    (new Thread() {
                        public void run() {
                            // On success the second argument is an alias and is inserted into the
                            // success message. On failure it is shown unchanged as the toast text.
                            services.registerCertificateAtPosition(_position, passwordArray, new BiConsumer<Boolean, String>() {
                                public void accept(Boolean ok, String certificateAlias) {
                                    FragmentActivity activity;
                                    if (ok) {
                                        activity = getActivity();
                                        certificateAlias = String.format(PopupListCertificates.this.getString(R.string.certificate_registered_success), certificateAlias);
                                    } else {
                                        activity = getActivity();
                                    }

                                    Toast.makeText(activity, certificateAlias, Toast.LENGTH_LONG).show();
                                    PopupListCertificates.this.changeBG(ok);
                                    PopupListCertificates.this.progressDialog.dismiss();
                                }
                            });
                        }
                    }).start();
                } catch (InvalidPasswordException ex) {
                    TextView error = promptsView.findViewById(R.id.error_message);
                    error.setText(R.string.wrong_password);
                    error.setTextColor(Color.RED);
                } catch (Exception e) {
                    TextView error = promptsView.findViewById(R.id.error_message);
                    error.setText(e.getMessage());
                    if (PopupListCertificates.this.progressDialog != null) {
                        PopupListCertificates.this.progressDialog.dismiss();
                    }
                }
            }
        });
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getPassword and changeBG use this context, so they rely on this method having run first.
        this._context = this.getContext();

        try {
            KeyStoreServiceFactory kssf = new KeyStoreServiceFactory(this.getActivity(), "YOUR_APP_ID");
            // The list items are built from this service's certificates, and changeBG later reads
            // the same service by position.
            this.keyStoreService = kssf.newInstanceOfDeviceKeyStoreService(null);
            List<CSCertificate> certificateList = this.keyStoreService.getCertificates();

            this.listCertItem.clear();
            for (int i = 0; i < certificateList.size(); ++i) {
                this.listCertItem.add(new CertificateItem(certificateList.get(i)));
            }

            CertificateAdapter cAdapter = new CertificateAdapter(this.getActivity(), R.layout.list_certificate, this.listCertItem);
            this.setListAdapter(cAdapter);
            
            // Exibir mensagem quando a lista estiver vazia
            if (this.listCertItem.isEmpty()) {
                showEmptyState();
            }
        } catch (Exception e) {
            // On failure the message is shown and no adapter is set.
            DialogMessage.showMessage(e.getMessage(), this.getActivity());
        }

    }

    /**
     * Checks run in order: the certificate tool's validity check, then expiry, then the password
     * prompt.
     */
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        CertificateItem item = this.listCertItem.get(position);
        CSCertificate cert = item.getCertificate();
        Date dataNow = new Date();
        Date expirationDate = cert.getCert().getNotAfter();
        Boolean isExpired = Boolean.FALSE;
        // A certificate counts as expired only when now is strictly after notAfter; a click at the
        // exact expiry instant still proceeds.
        if (dataNow.compareTo(expirationDate) > 0) {
            isExpired = Boolean.TRUE;
        }

        try {
            // Any exception from this check is shown as a message and ends the click without a
            // password prompt, even when the certificate is also expired.
            CertificateTool.isValid(cert, this._context);
        } catch (Exception e) {
            e.printStackTrace();
            DialogMessage.showMessage(e.getMessage(), this.getActivity(), Boolean.FALSE);
            return;
        }

        if (isExpired) {
            DialogMessage.showMessage(this.getString(R.string.cert_expired), this.getActivity(), Boolean.FALSE);
        } else {
            this.getPassword(position);
        }

    }
}
