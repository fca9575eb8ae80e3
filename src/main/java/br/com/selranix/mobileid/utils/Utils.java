package br.com.selranix.mobileid.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.preference.PreferenceManager;

import br.com.selranix.mobileid.R;

/**
 * Small helpers shared by the screens: the app's default preferences, an alert, and the certificate
 * folder.
 */
public class Utils {

    public static void alert(Activity activity, String message) {
        new AlertDialog.Builder(activity).setMessage(message)
                .setPositiveButton(R.string.alert_dialog_ok, null).show();
    }

    public static int getIntSharedPreferences(Context context, String key, int defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, defaultValue);
    }

    public static void setIntSharedPreferences(Context context, String key, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).apply();
    }

    public static void setBooleanSharedPreferences(Context context, String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
    }

    /**
     * The folder that holds the user's .pfx files: the framework's, as a path.
     */
    public static String getSelranixFolder(Context context) {
        return br.com.selranix.mobileidframework.utils.Utils.getSelranixFolder(context).getAbsolutePath();
    }
}
