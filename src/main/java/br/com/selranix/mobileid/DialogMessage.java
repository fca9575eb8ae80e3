package br.com.selranix.mobileid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Shows a message in a dialog with an OK button.
 */
public class DialogMessage {

    public static void showMessage(String message, Activity activity) {
        showMessage(message, activity, false);
    }

    /**
     * With finishOnOk, OK also closes the activity that shows the dialog.
     */
    public static void showMessage(String message, final Activity activity, final boolean finishOnOk) {
        if (activity == null) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.dialog_title)
                .setMessage(message)
                .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (finishOnOk) {
                            activity.finish();
                        }
                    }
                })
                .show();
    }
}
