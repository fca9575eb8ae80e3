/*
 * Lets the user export a certificate from the device key store as a password-protected P12 file
 * and share it. populateFragmentWithCertificates lists only certificates that have a .pfx file
 * named by thumbprint in the app's files directory, whose metadata does not forbid export, and
 * that are neither expired nor invalid. When the fragment reports a choice, onCertificateSelected
 * asks for an export password in a dialog. It opens the stored .pfx with the password from the
 * fragment and writes it again under the new password into the folder given by Utils. It then
 * offers the file through a share chooser and closes the activity.
 */
package br.com.selranix.mobileid.settings;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import br.com.selranix.mobileid.DialogMessage;
import br.com.selranix.mobileid.R;
import br.com.selranix.mobileid.utils.Utils;
import br.com.selranix.mobileidframework.keystore.CSCertificate;
import br.com.selranix.mobileidframework.keystore.IPortableKeyStoreService;
import br.com.selranix.mobileidframework.keystore.KeyStoreServiceFactory;
import br.com.selranix.mobileidframework.services.MetadataServices;
import br.com.selranix.mobileidframework.services.modelo.Metadata;
import br.com.selranix.mobileidframework.utils.CertificateTool;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CertificateExport extends AppCompatActivity implements PopupListFragment.OnCertificateSelectedListener {

    private void shareFile(File file) {
        // FileProvider resolves the file under the authority given here, the package name. A
        // provider with that authority whose paths cover the export folder is needed, or this call
        // throws.
        Uri uri = FileProvider.getUriForFile(this, getPackageName(), file);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("application/pdf");
        // Lets the receiving app read the content URI, which it could not open otherwise.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Exportar Cerfificado");
        shareIntent.putExtra(Intent.EXTRA_TEXT, "Exportar Cerfificado");
        this.startActivity(Intent.createChooser(shareIntent, "Exportar Cerfificado"));
    }

    @Override
    public void onCertificateSelected(final char[] password, final CSCertificate certificate) {


        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        @SuppressLint("InflateParams")
        final View dialogView = inflater.inflate(R.layout.alert_dialog_password, null);
        TextView text = dialogView.findViewById(R.id.password_view);
        text.setText(R.string.alert_dialog_app_password_export);
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.alert_dialog_app_password_title)
                .setView(dialogView)
                .setPositiveButton(R.string.alert_dialog_ok, null)
                .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .create();
        // Keeps the keyboard up so the password field can be typed into at once.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.show();

        // getButton only returns the button once the dialog has been shown, so this must come
        // after show().
        Button theButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        theButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText mPassword = dialogView.findViewById(R.id.password_edit);

                // An empty password leaves the dialog open with a short toast, and nothing is read
                // or written.
                if (mPassword.getText().toString().equals("")) {
                    Toast.makeText(getApplicationContext(), "Senha para exportação inválida", Toast.LENGTH_SHORT).show();
                    dialog.show();

                } else {
                    try {
                        // The source store is the .pfx saved under the certificate's thumbprint,
                        // the same path the listing used to admit it. It is opened with the
                        // password the fragment collected, not the one typed here.
                        File savePath = new File(getApplicationContext().getFilesDir().getAbsolutePath(), certificate.getThumbPrint() + ".pfx");
                        IPortableKeyStoreService mPortableKeyStore = new KeyStoreServiceFactory(CertificateExport.this, "YOUR_APPLICATION_TOKEN").newInstanceOfPortableKeyStoreService(savePath, password);

                        // The new password is copied from the Editable into a char array rather
                        // than a String. For a 3-character entry, l is 3 and chars 0 to 2 are
                        // copied.
                        int l = mPassword.length();
                        char[] cPassword = new char[l];
                        mPassword.getText().getChars(0, l, cPassword, 0);

                        List<CSCertificate> certs = mPortableKeyStore.getCertificates();
                        // Only the first certificate in the .pfx names the output file. An empty
                        // list throws here and lands in the catch.
                        CSCertificate cert = certs.get(0);

                        String name = CertificateTool.getExportedCertificateFileName(cert);

                        String selranixFolder = Utils.getSelranixFolder(CertificateExport.this.getBaseContext());
                        // Spaces in the generated name become underscores, so a name "A B" is
                        // saved as "A_B".
                        File exportFile = new File(selranixFolder, name.replaceAll(" ", "_"));
                        mPortableKeyStore.saveAsP12(exportFile, cPassword);

                        // The chooser is started and the media scanner told about the new file
                        // before the activity finishes.
                        shareFile(exportFile);
                        MediaScannerConnection.scanFile(getApplicationContext(), new String[]{exportFile.toString()}, null, null);
                        CertificateExport.this.finish();
                    } catch (Exception e) {
                        // Any failure in opening, reading, saving or sharing shows a toast and
                        // prints the trace. The dialog is still dismissed below, but the activity
                        // stays open.
                        Toast.makeText(getApplicationContext(), "Erro ao exportar o certificado", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                    dialog.dismiss();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_certificate);
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
            //do nothing
        }
        populateFragmentWithCertificates();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    public void populateFragmentWithCertificates() {
        try {
            KeyStoreServiceFactory factory = new KeyStoreServiceFactory(this, "YOUR_APPLICATION_TOKEN");

            List<CSCertificate> certificates = factory.newInstanceOfDeviceKeyStoreService(null).getCertificates();
            List<CSCertificate> list = new ArrayList<CSCertificate>();

            for (CSCertificate l : certificates) {
                // A certificate can only be exported when its .pfx copy exists in the app's files
                // directory, so certificates without one are skipped before any metadata lookup.
                File mFilePfx = new File(getApplicationContext().getFilesDir().getAbsolutePath() + "/" + l.getThumbPrint() + ".pfx");
                if (mFilePfx.exists()) {
                    MetadataServices metadataServices = new MetadataServices(getApplicationContext());
                    Metadata metadata = metadataServices.getMetadataForCertificate(l.getCert());
                    // Missing metadata does not block export; only metadata that reports the
                    // certificate as not exportable does.
                    if (metadata != null && metadata.isExportable() == false)
                        continue;
                    Boolean isExpired = CertificateTool.isExpired(l);
                    Boolean isValid = CertificateTool.isValid(l, getApplicationContext());
                    // Both checks must pass, so an expired certificate is dropped even when
                    // isValid reports true.
                    if (!isExpired && isValid) {
                        list.add(l);
                    }
                }

            }

            if (list.isEmpty()) {
                String message = "Não existem certificados válidos para exportação.";
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                finish();
            } else {
                PopupListFragment popupFrag = (PopupListFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentForListing);
                popupFrag.setCertificateListModel(list);
            }
        }
        catch (Exception e)
        {
            String msg = e.getMessage();
            DialogMessage.showMessage(msg, this);
        }
    }
}
