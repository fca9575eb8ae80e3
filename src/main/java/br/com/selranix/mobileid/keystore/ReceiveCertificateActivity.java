/*
 * Receives a certificate file shared from another app through ACTION_SEND and imports it. onCreate
 * first checks through PasswordService that an app password exists. If none does, it starts
 * AppPasswordActivity and continues in onActivityResult, where RESULT_OK leads to the import and
 * any other result closes the screen. The import copies the shared stream into a randomly named
 * .pfx file in the app's files directory and passes that copy to the import service. The copy is
 * deleted when the service answers or when receiving fails, and errors at each stage are shown
 * through DialogMessage.
 */
package br.com.selranix.mobileid.keystore;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import br.com.selranix.mobileid.DialogMessage;
import br.com.selranix.mobileid.R;
import br.com.selranix.mobileidframework.keystore.PasswordService;
import br.com.selranix.mobileidframework.services.BiConsumer;
import br.com.selranix.mobileidframework.services.CertisignerServices;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.UUID;

public class ReceiveCertificateActivity extends AppCompatActivity {


    private CharSequence mTitle;
    private CharSequence mDrawerTitle;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * Copy of the shared stream, kept as a field so clearTempFiles can delete it from the import
     * callback or from the error handler.
     */
    private File tempfile;
    /**
     * Request code for AppPasswordActivity; onActivityResult looks only at the result code, not at
     * this value.
     */
    private static final int REQUEST_CREATE_APP_PASSWORD = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_navigation_drawer);
            verifyMobileIdPassword();
        } catch (Exception e) {
            // Any exception while setting up the layout or checking the password ends in the
            // folder-access message.
            DialogMessage.showMessage(getString(R.string.error_message_access_folder), this);
        }
    }

    private void clearTempFiles() {
        if (tempfile != null && tempfile.exists()) {
            tempfile.delete();
        }
    }

    private void receiveFileFromShare() {
        try {
            Intent intent = getIntent();
            String action = intent.getAction();
            // The shared file arrives as a content Uri in EXTRA_STREAM and is read through the
            // ContentResolver rather than as a path.
            if (Intent.ACTION_SEND.equals(action)) {
                Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                InputStream inputStream = getContentResolver().openInputStream(uri);

                // A random UUID in the name keeps repeated shares from overwriting each other,
                // giving files/tmp_<uuid>.pfx; the extension is .pfx whatever the shared file was
                // called.
                String tempFilePath = getFilesDir().getAbsolutePath() + "/tmp_" + UUID.randomUUID().toString() + ".pfx";
                tempfile = new File(tempFilePath);
                FileOutputStream outputStream = new FileOutputStream(tempfile);
                byte buffer[] = new byte[8192];
                int count;
                // Copies in chunks of up to 8192 bytes; read returns -1 at end of stream, which
                // ends the loop.
                while ((count = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, count);
                }
                outputStream.close();
                inputStream.close();

                final AppCompatActivity owner = this;
                final ProgressDialog progressDialog = ProgressDialog.show(this, "", getString(R.string.registering_id), true);
                CertFileImportIntermediateViews intermediateViews = new CertFileImportIntermediateViews(this);
                CertisignerServices service = new CertisignerServices(this, "YOUR_APP_ID");
                service.importarCertificado(tempfile, intermediateViews, new BiConsumer<Boolean, String>() {
                    @Override
                    public void accept(Boolean status, String message) {
                        if (status) {
                            message = String.format(getString(R.string.certificate_imported_success), message);
                        }

                        Toast.makeText(owner, message, Toast.LENGTH_LONG).show();

                        // The temporary copy is deleted once the service has answered, whether the
                        // import succeeded or not.
                        clearTempFiles();

                        progressDialog.dismiss();

                        owner.setResult(Activity.RESULT_OK);
                        owner.finish();
                    }
                });
            }
        } catch (Exception e) {
            // A failure while receiving the shared file is shown; OK closes this activity.
            clearTempFiles();
            // tempfile can still be null if the failure came before it was created, which
            // clearTempFiles checks before deleting.
            DialogMessage.showMessage(getString(R.string.error_message_access_folder), this, true);
        }

    }

    private void verifyMobileIdPassword() {
        try {
            PasswordService mobileidPasswordService = new PasswordService(this, "YOUR_APP_ID");
            // With no app password yet, the user creates one first and the import resumes from
            // onActivityResult.
            if (!mobileidPasswordService.exists()) {
                Intent intent = new Intent(this, AppPasswordActivity.class);
                startActivityForResult(intent, REQUEST_CREATE_APP_PASSWORD);
            } else {
                receiveFileFromShare();
            }

        } catch (Exception e) {
            DialogMessage.showMessage(getString(R.string.error_message_access_keystore), this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Any RESULT_OK returned here starts the import; a cancelled password setup closes this
        // screen without importing.
        if (resultCode == Activity.RESULT_OK) {
            receiveFileFromShare();
        } else {
            finish();
        }
    }

}
