package br.com.selranix.mobileid;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import br.com.selranix.mobileid.keystore.InitializeOTPActivity;

/** Shared steps of the settings tests: views by type, dialog messages and the OTP setup. */
final class Screens {

    private Screens() {
    }

    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** The message of the latest platform AlertDialog (DialogMessage, ProgressDialog), or null. */
    static String dialogMessage() {
        android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? null : String.valueOf(shadowOf(d).getMessage());
    }

    /** Configuracoes › OTP: types the code, continues, and waits for the outcome's toast. */
    static InitializeOTPActivity otpSetup(String code) throws Exception {
        MainActivityTabbed2 home = HomeScreenTest.launch();
        TestDevice.tapSetting(home, 7);
        InitializeOTPActivity screen = TestDevice.next(home, InitializeOTPActivity.class);
        ((EditText) screen.findViewById(R.id.codeEditText)).setText(code);
        TestDevice.click(screen.getWindow().getDecorView(), screen.getString(R.string.continue_));
        TestDevice.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return screen;
    }

    static boolean otpEnabled() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("OTP_PREF", 0).getBoolean("OTP_ENABLED_PROPERTY_2", false);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
