/*
 * Adds certificate-import dialogs to the app-password dialog: one collects a file password, and
 * one shows a certificate's common name for acceptance. Refusing either dialog, by its cancel
 * button or by dismissal, shows a "not imported" toast and reports false. As in the parent, the
 * positive buttons get their handlers after show(), so each dialog closes only when its handler
 * dismisses it.
 */
package br.com.selranix.mobileid.keystore;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import br.com.selranix.mobileid.R;
import br.com.selranix.mobileidframework.keystore.InvalidPasswordException;
import br.com.selranix.mobileidframework.services.BiConsumer;
import br.com.selranix.mobileidframework.services.Consumer;
import br.com.selranix.mobileidframework.services.FileImportRequest;

public class CertFileImportIntermediateViews extends AppPasswordIntermediateViews implements FileImportRequest {

    public CertFileImportIntermediateViews(Activity activity) {
        super(activity);
    }

    @Override
    public void requestFilePassword(BiConsumer<Boolean, char[]> result) {

        LayoutInflater li = LayoutInflater.from(activity);
        final View passwordView = li.inflate(R.layout.alert_dialog_password, null);

        Log.d("CERTISIGNERSERVICES", "requestFilePassword");

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.alert_dialog_file_password_title)
                .setView(passwordView)
                .setPositiveButton(R.string.alert_dialog_ok, null)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Log.d("CERTISIGNERSERVICES", "onCancel");
                        Toast.makeText(activity, activity.getString(R.string.cert_not_imported), Toast.LENGTH_LONG).show();
                        // Closes the dialog before telling the consumer the import was refused.
                        dialog.cancel();
                        result.accept(false, null);
                    }
                })
                .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        Log.d("CERTISIGNERSERVICES", "onclick file password");
                        Toast.makeText(activity, activity.getString(R.string.cert_not_imported), Toast.LENGTH_LONG).show();
                        dialog.dismiss();
                        result.accept(false, null);
                    }
                }).create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.show();

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            EditText et = passwordView.findViewById(R.id.password_edit);
                            int tamanho = et.length();
                            char[] filePassword = new char[tamanho];
                            et.getText().getChars(0, tamanho, filePassword, 0);
                            // The consumer runs on the UI thread here, and the dialog is dismissed
                            // only if accept returns normally. If it throws
                            // InvalidPasswordException, the wrong-password message is shown and
                            // the user can try again.
                            result.accept(true, filePassword);
                            dialog.dismiss();

                        } catch (InvalidPasswordException e) {

                            ((TextView) passwordView.findViewById(R.id.error_message)).setText(R.string.wrong_password);

                        } catch (Exception e) {
                            ((TextView) passwordView.findViewById(R.id.error_message)).setText(e.getMessage());
                            // Other failures show the exception message and report false; the
                            // dialog is not dismissed in this branch.
                            result.accept(false, null);
                        }
                    }
                });
    }

    @Override
    public void showCertificate(String commonName, Consumer<Boolean> command) {

        Log.d("CERTISIGNERSERVICES", "show certficate");

        LayoutInflater li = LayoutInflater.from(activity);
        View certificate = li.inflate(R.layout.alert_dialog_certificate, null);
        ((TextView)(certificate.findViewById(R.id.text_common_name))).setText(commonName+"\n");

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.alert_dialog_cert_title)
                .setView(certificate)
                .setPositiveButton(R.string.alert_dialog_ok, null)
                .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        Toast.makeText(activity, activity.getString(R.string.cert_not_imported), Toast.LENGTH_LONG).show();
                        command.accept(false);
                        dialog.dismiss();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Toast.makeText(activity, activity.getString(R.string.cert_not_imported), Toast.LENGTH_LONG).show();
                        command.accept(false);
                        dialog.cancel();
                    }
                }).create();
        // No soft input mode is set here because this layout only displays text.
        dialog.show();

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The command is notified before the dialog closes, matching the order
                        // used in the password dialogs.
                        command.accept(true);
                        dialog.dismiss();
                    }
                });

        Log.d("CERTISIGNERSERVICES", "show certficate - fim");
    }
}
