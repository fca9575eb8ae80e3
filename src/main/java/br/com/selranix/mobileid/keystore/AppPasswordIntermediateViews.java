/*
 * Implements the app-password request with a dialog whose entry is checked by
 * PasswordService.isPasswordValid. The BiConsumer receives true and the typed characters for a
 * valid password. It receives false and null when the cancel button is pressed or the dialog is
 * cancelled by back or an outside touch. A wrong or failing entry keeps the dialog open with an
 * error message, so the user can retry.
 */
package br.com.selranix.mobileid.keystore;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import br.com.selranix.mobileid.R;
import br.com.selranix.mobileidframework.keystore.InvalidPasswordException;
import br.com.selranix.mobileidframework.keystore.PasswordService;
import br.com.selranix.mobileidframework.services.AppPasswordRequest;
import br.com.selranix.mobileidframework.services.BiConsumer;

public class AppPasswordIntermediateViews implements AppPasswordRequest {

    /**
     * Protected so that CertFileImportIntermediateViews can build its own dialogs on the same
     * activity.
     */
    protected Activity activity;

    public AppPasswordIntermediateViews(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void requestAppPassword(final BiConsumer<Boolean, char[]> result) {
        LayoutInflater li = LayoutInflater.from(activity);
        final View passwordView = li.inflate(R.layout.alert_dialog_password, null);

        TextView contentView = passwordView.findViewById(R.id.password_view);
        contentView.setText(R.string.alert_dialog_app_password);

        // The positive button gets a null listener here, and its real handler is attached after
        // show(). A wrong password therefore does not close the dialog automatically.
        final AlertDialog dialog = new AlertDialog.Builder(activity)
            .setTitle(R.string.alert_dialog_app_password_title)
            .setView(passwordView)
            .setPositiveButton(R.string.alert_dialog_ok, null)
            .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    result.accept(false, null);
                    dialog.dismiss();
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    result.accept(false, null);
                    dialog.cancel();
                }
            }).create();
        // Opens the soft keyboard at once, since the dialog's only purpose is typing the password.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.show();

        // getButton returns the button only after show() has built the dialog, which is why this
        // handler is attached after show().
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        EditText et = passwordView.findViewById(R.id.password_edit);
                        int tamanhoDigitado = et.length();
                        final char[] senhaDigitada = new char[tamanhoDigitado];
                        et.getText().getChars(0, tamanhoDigitado, senhaDigitada, 0);
                        PasswordService ks = new PasswordService(activity, "427120331911");
                        if (!ks.isPasswordValid(senhaDigitada)) {
                            ((TextView) passwordView.findViewById(R.id.error_message)).setText(R.string.wrong_password);
                        } else {
                            //Senha chamada de volta, com uma thread separada para permitir
                            //a saída da função atual da thread de eventos.
                            new Thread(){
                                // The success callback runs on a new thread so the click handler
                                // returns without waiting on the consumer. A consumer that touches
                                // views has to post back to the main thread.
                                public void run() {
                                    result.accept(true, senhaDigitada);
                                }
                            }.start();
                            // The dialog is dismissed only on the valid path; every error path
                            // leaves it open.
                            dialog.dismiss();
                        }
                    } catch (InvalidPasswordException e) {
                        ((TextView) passwordView.findViewById(R.id.error_message))
                                .setText(R.string.wrong_password);
                    } catch (Exception ex) {
                        // Any other failure puts the exception message in the error field and
                        // keeps the dialog open without calling the consumer.
                        String msg = ex.getMessage();
                        ((TextView) passwordView.findViewById(R.id.error_message)).setText(msg);
                    }
                }
            });
    }
}
