package br.com.selranix.mobileid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import br.com.selranix.mobileid.domain.model.ConfigurationItem;
import br.com.selranix.mobileid.keystore.InitializeOTPActivity;
import stubs.identity.IdentityServer;
import stubs.identity.StandInHarness;

/** Shared steps of the settings tests: the stand-in, the Configuracoes entries, screens and waiting. */
final class Screens {

    private Screens() {
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Starts a stand-in (pinned or not) and points pref_server at it. */
    static IdentityServer server(boolean pinned) throws Exception {
        IdentityServer server = StandInHarness.start(pinned);
        prefs().edit().putString("pref_server", server.url()).commit();
        return server;
    }

    /** Opens the home from the launcher, goes to Configuracoes and taps the entry with this id. */
    static MainActivityTabbed2 tapSetting(int id) throws Exception {
        MainActivityTabbed2 home = HomeScreenTest.launch();
        home.getSupportActionBar().setSelectedNavigationItem(3);
        idle();
        tapSetting(home.findViewById(R.id.lstConfigItems), id);
        return home;
    }

    static void tapSetting(ListView list, int id) {
        for (int i = 0; i < list.getCount(); i++) {
            if (((ConfigurationItem) list.getItemAtPosition(i)).getId() == id) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no settings entry " + id);
    }

    /** The screen the activity started, checked by class, then created and shown. */
    static <T extends Activity> T opened(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T screen = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return screen;
    }

    /** Clicks the view showing this text. */
    static void click(View root, String text) {
        View v = find(root, text);
        assertTrue("no view shows " + text, v != null);
        v.performClick();
        idle();
    }

    static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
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
        InitializeOTPActivity screen = opened(tapSetting(7), InitializeOTPActivity.class);
        ((EditText) screen.findViewById(R.id.codeEditText)).setText(code);
        click(screen.getWindow().getDecorView(), screen.getString(R.string.continue_));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return screen;
    }

    static boolean otpEnabled() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("OTP_PREF", 0).getBoolean("OTP_ENABLED_PROPERTY_2", false);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper while background work (AsyncTask, threads, OkHttp) finishes. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(25);
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
