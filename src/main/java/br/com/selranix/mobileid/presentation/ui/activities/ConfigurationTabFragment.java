/*
 * Builds the settings tab as a list of configuration entries and sends each tap either to another
 * activity or to a dialog built here. onCreateView inflates the layout, loads the app's default
 * SharedPreferences into _settings, then calls loadConfigItems, which fills the list, attaches
 * ConfigurationItemAdapter and installs a click listener that switches on each item's id.
 * configServer edits the "pref_server" string in _settings, and configTermoServer stores a
 * radio-button index through Utils under the TermoUtils selection key. The two certificate entries
 * check the device key store first and show a message instead of navigating when it holds no
 * certificates.
 */
package br.com.selranix.mobileid.presentation.ui.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import br.com.selranix.mobileid.ConfigurationAboutActivity;
import br.com.selranix.mobileid.DialogMessage;
import br.com.selranix.mobileid.R;
import br.com.selranix.mobileid.domain.adapters.ConfigurationItemAdapter;
import br.com.selranix.mobileid.domain.model.ConfigurationItem;
import br.com.selranix.mobileid.keystore.AppPasswordActivity;
import br.com.selranix.mobileid.keystore.InitializeOTPActivity;
import br.com.selranix.mobileid.settings.CertificateActivity;
import br.com.selranix.mobileid.settings.CertificateExport;
import br.com.selranix.mobileid.settings.ProxySettingsActivity;
import br.com.selranix.mobileid.utils.Utils;
import br.com.selranix.mobileidframework.keystore.IKeyStoreService;
import br.com.selranix.mobileidframework.keystore.KeyStoreServiceFactory;
import br.com.selranix.mobileidframework.utils.TermoUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment shown as one tab page; create it through newInstance so the section number travels in
 * its arguments.
 */
public class ConfigurationTabFragment extends Fragment {
    /**
     * The fragment argument representing the section number for a
     * fragment.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Default SharedPreferences of the app, set in onCreateView before the list is wired, so it is
     * ready by the time any item can be tapped and configServer reads or writes it.
     */
    private SharedPreferences _settings;
    /**
     * Entries backing the list view; the click listener looks up the tapped item by position in
     * this list and then dispatches on the item's id, not on the position.
     */
    private List<ConfigurationItem> items = null;

    /**
     * Shows a dialog with one text field, prefilled with the stored server address or a built-in
     * default when "pref_server" is unset. OK saves the text exactly as typed, an empty string
     * included, and Cancel leaves the preference untouched.
     */
    private void configServer(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());

        builder.setTitle(view.getContext().getString(R.string.config_server_pref));

        final EditText input = new EditText(view.getContext());

        LinearLayout lay = new LinearLayout(view.getContext());
        lay.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        // Margins are raw pixels, not dp, so the visible inset changes with screen density.
        lp.setMargins(70, 0,70,0);
        input.setText(_settings.getString("pref_server","https://signing.example/SignerServices"));
        input.setLayoutParams(lp);
        lay.addView(input);
        builder.setView(lay);

        builder.setPositiveButton(view.getContext().getString(R.string.alert_dialog_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String m_text = input.getText().toString();
                SharedPreferences.Editor editor = _settings.edit();
                editor.putString("pref_server", m_text);
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so a later read of "pref_server" already sees the new value.
                editor.apply();
            }
        });
        builder.setNegativeButton(view.getContext().getString(R.string.alert_dialog_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Shows a two-option radio dialog for the contract (termo) server. The stored selection,
     * defaulting to TermoUtils' production value, is used as a child index to pre-check a button,
     * and OK stores the index of the checked child back under the same key. Stored values are
     * therefore tied to the button order in createTermoRadioButton.
     */
    private void configTermoServer(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());

        builder.setTitle(view.getContext().getString(R.string.termo_server));

        LinearLayout layout = new LinearLayout(view.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(70, 0,70,0);
        int termoSelection = Utils.getIntSharedPreferences(getContext(), TermoUtils.INSTANCE.getTERMO_PREF_SELECTION(), TermoUtils.INSTANCE.getTERMO_PREF_PROD());
        RadioGroup termoButtons = createTermoRadioButton();
        // The stored value must be a valid child index of the two-button group, 0 or 1, for
        // getChildAt to return a button.
        RadioButton b = (RadioButton) termoButtons.getChildAt(termoSelection);
        b.setChecked(true);
        termoButtons.setPadding(70, 50,0,0);
        layout.addView(termoButtons);
        builder.setView(layout);

        builder.setPositiveButton(view.getContext().getString(R.string.alert_dialog_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Read when OK is tapped, so it reflects the button the user last checked in the
                // dialog.
                int selection = getRadioIndex(termoButtons);
                Utils.setIntSharedPreferences(getContext(), TermoUtils.INSTANCE.getTERMO_PREF_SELECTION(), selection);
            }
        });
        builder.setNegativeButton(view.getContext().getString(R.string.alert_dialog_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * The child order defines the stored values: production is added first and gets index 0,
     * homologation second and gets index 1. Reordering these additions changes the meaning of
     * indices already saved.
     */
    private RadioGroup createTermoRadioButton() {
        RadioGroup radioGroup = new RadioGroup(getContext());
        radioGroup.setOrientation(RadioGroup.HORIZONTAL);

        RadioButton prod = new RadioButton(getContext());
        prod.setText(R.string.production);
        radioGroup.addView(prod);

        RadioButton hom = new RadioButton(getContext());
        hom.setText(R.string.homolog);
        radioGroup.addView(hom);

        return radioGroup;
    }

    /**
     * Turns the checked button's view id into its position among the group's children, which is
     * the value persisted. For example, with homologation checked, indexOfChild returns 1.
     */
    private int getRadioIndex(RadioGroup radioGroup) {
        int selectionId = radioGroup.getCheckedRadioButtonId();
        RadioButton selectedButton = radioGroup.findViewById(selectionId);
        return radioGroup.indexOfChild(selectedButton);
    }

    /**
     * Builds the nine entries, binds them through ConfigurationItemAdapter with the
     * activity_configuration_item row layout, and installs the click dispatcher that reads each
     * entry's id.
     */
    private void loadConfigItems(View rootView) {
        items = new ArrayList<>();
        ConfigurationItem cert = new ConfigurationItem();
        ConfigurationItem save = new ConfigurationItem();
        ConfigurationItem pass = new ConfigurationItem();
        ConfigurationItem srv = new ConfigurationItem();
        ConfigurationItem termo = new ConfigurationItem();
        ConfigurationItem proxy = new ConfigurationItem();
        ConfigurationItem otp = new ConfigurationItem();
        ConfigurationItem connection = new ConfigurationItem();
        ConfigurationItem about = new ConfigurationItem();

        // Each id set here must match its case in the click switch below, since dispatch goes by
        // id alone.
        cert.setId(1);
        cert.setTitle(getString(R.string.tabbed2_certificate_header));
        cert.setName(getString(R.string.tabbed2_remove_certificate_name));
        cert.setDescription(getString(R.string.tabbed2_remove_certificate_description));

        save.setId(2);
        save.setName(getString(R.string.tabbed2_export_certificate_name));
        save.setDescription(getString(R.string.tabbed2_export_certificate_description));

        pass.setId(3);
        pass.setTitle(getString(R.string.tabbed2_password_header));
        pass.setName(getString(R.string.tabbed2_password_name));
        pass.setDescription(getString(R.string.tabbed2_password_description));

        srv.setId(4);
        srv.setTitle(getString(R.string.tabbed2_server_header));
        srv.setName(getString(R.string.tabbed2_server_name));
        srv.setDescription(getString(R.string.tabbed2_server_description));

        termo.setId(5);
        termo.setName(getString(R.string.accept_contract));
        termo.setDescription(getString(R.string.termo_descripton_settings));

        proxy.setId(6);
        proxy.setTitle(getString(R.string.tabbed2_proxy_header));
        proxy.setName(getString(R.string.tabbed2_proxy_name));
        proxy.setDescription(getString(R.string.tabbed2_proxy_description));

        otp.setId(7);
        otp.setTitle(getString(R.string.tabbed2_otp_header));
        otp.setName(getString(R.string.tabbed2_otp_name));
        otp.setDescription(getString(R.string.tabbed2_otp_initialize));

        about.setId(8);
        about.setName(getString(R.string.tabbed2_about_header));
        about.setDescription(getString(R.string.tabbed2_about_name));

        connection.setId(9);
        connection.setName(getString(R.string.tabbed2_internet_test));
        connection.setDescription(getString(R.string.tabbed2_internet_test_description));

        // List order differs from id order: the connection test (id 9) sits sixth, between termo
        // and proxy. This works only because the switch matches ids, not positions.
        items.add(cert);
        items.add(save);
        items.add(pass);
        items.add(srv);
        items.add(termo);
        items.add(connection);
        items.add(proxy);
        items.add(otp);
        items.add(about);

        ListView listView = rootView.findViewById(R.id.lstConfigItems);

        ConfigurationItemAdapter adapter = new ConfigurationItemAdapter(getActivity(),
                R.layout.activity_configuration_item, items);
        listView.setAdapter(adapter);

        // Each certificate tap builds a fresh key store service and keeps it in kss, replacing the
        // previous one.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            private IKeyStoreService kss;
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = null;
                // Cases that open a screen set intent and break to the shared startActivity call.
                // Cases 4 and 5 return after showing a dialog, and the certificate cases return
                // early with a message when the store is empty.
                switch (items.get(i).getId()){
                    case 1:
                        //Remove certificate
                        KeyStoreServiceFactory factory = new KeyStoreServiceFactory(getActivity(), "427120331911");
                        kss = factory.newInstanceOfDeviceKeyStoreService(null);
                        // Carrega os certificados disponíveis
                        if (kss.getCertificates().size() == 0){
                            // Returns before an intent is built, so CertificateActivity never
                            // opens on an empty store.
                            DialogMessage.showMessage(getString(R.string.cert_notfound), getActivity(), false);
                            return;
                        }
                        intent = new Intent(view.getContext(), CertificateActivity.class);
                        break;
                    case 2:
                        KeyStoreServiceFactory keyStoreFactory = new KeyStoreServiceFactory(getActivity(), "427120331911");
                        kss = keyStoreFactory.newInstanceOfDeviceKeyStoreService(null);

                        // Carrega os certificados disponíveis
                        if (kss.getCertificates().size() == 0){
                            // Same empty-store guard as case 1, keeping CertificateExport from
                            // opening with nothing to export.
                            DialogMessage.showMessage(getString(R.string.cert_notfound), getActivity(), false);
                            return;
                        }
                        intent = new Intent(view.getContext(), CertificateExport.class);
                        break;
                    case 3:
                        intent = new Intent(view.getContext(), AppPasswordActivity.class);
                        break;
                    case 4:
                        configServer(view);
                        return;
                    case 5:
                        configTermoServer(view);
                        return;
                    case 6:
                        intent = new Intent(view.getContext(), ProxySettingsActivity.class);
                        break;
                    case 7:
                        intent = new Intent(view.getContext(), InitializeOTPActivity.class);
                        break;
                    case 8:
                        intent = new Intent(view.getContext(), ConfigurationAboutActivity.class);
                        break;
                    case 9:
                        intent = new Intent(view.getContext(), ConnectionTestActivity.class);
                        break;
                    // Ids without a case do nothing, which also keeps startActivity from receiving
                    // a null intent.
                    default:
                        return;
                }
                startActivity(intent);
            }
        });

    }

    /**
     * Stores the section number in the fragment arguments under ARG_SECTION_NUMBER, so it survives
     * the framework recreating the fragment.
     */
    public static ConfigurationTabFragment newInstance(int sectionNumber) {
        ConfigurationTabFragment fragment = new ConfigurationTabFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main_activity_tabbed4, container, false);
        // Taken from the inflated view's context and assigned before loadConfigItems wires the
        // click handlers that use it.
        _settings = PreferenceManager.getDefaultSharedPreferences(rootView.getContext());

        loadConfigItems(rootView);
        return rootView;
    }

}
