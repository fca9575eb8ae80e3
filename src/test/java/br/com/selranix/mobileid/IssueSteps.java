package br.com.selranix.mobileid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;
import androidx.viewpager.widget.ViewPager;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import br.com.selranix.mobileid.presentation.ui.activities.IdentitiesTabFragment;
import br.com.selranix.mobileidframework.keystore.PasswordService;
import br.com.selranix.mobileidframework.services.EmissaoServices;
import stubs.identity.IdentityServer;
import stubs.identity.StandInHarness;

/** Shared steps of the issuance tests: the stand-in, the app pointed at it, and moving between screens. */
final class IssueSteps {
    static final char[] PASSWORD = "senha123".toCharArray();
    private static final Map<Activity, Object[]> STARTED_BY = new HashMap<>();

    private IssueSteps() {
    }

    /** Empties the device store, starts the stand-in, points pref_server and the term servers at it and sets the app password. */
    static IdentityServer start() throws Exception {
        StandInHarness.installProviders();
        IdentityServer server = StandInHarness.start();
        Context app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_server", server.url()).commit();
        System.setProperty("termo.server.prod", server.termUrl(0));
        System.setProperty("termo.server.homolog", server.termUrl(1));
        new PasswordService(app, "427120331911").setPassword(null, PASSWORD);
        return server;
    }

    /** A cpf certificate on the device, issued from a link order through the confirmation screen. */
    static void issueByLink(IdentityServer server, String name, String cpf) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String order = server.createOrder(null, name, "titular@example.com", cpf, "cpf", null);
        server.setOrderAuthCode(order, "A1B2");
        JSONObject data = new EmissaoServices(app).getInformacaoPedido(new JSONObject().put("referenceCode", order).put("authCode", "A1B2"));
        Intent confirm = new Intent(app, EmissaoConfirmarPedido.class).putExtra("tipoEmitente", "CERTIMANAGER").putExtra("responseData", data.toString());
        EmissaoConfirmarPedido screen = Robolectric.buildActivity(EmissaoConfirmarPedido.class, confirm).setup().visible().get();
        screen.findViewById(R.id.btnIssueCertificate).performClick();
        password(PASSWORD);
        until(screen::isFinishing);
    }

    /** Runs the main looper until the condition holds (background work and server calls included). */
    static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Builds and shows the activity that from started for a result, checking its class. */
    static <T extends Activity> T next(Activity from, Class<T> type) throws InterruptedException {
        until(() -> shadowOf(from).peekNextStartedActivityForResult() != null);
        IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, started.intent).setup().visible().get();
        STARTED_BY.put(activity, new Object[]{from, started.intent});
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Hands a finished activity's result back to the one that started it. */
    static void back(Activity child) throws InterruptedException {
        until(child::isFinishing);
        Object[] by = STARTED_BY.remove(child);
        shadowOf((Activity) by[0]).receiveResult((Intent) by[1],
                shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the home's page change finish, as the frames of a device would. */
    static void settle(MainActivityTabbed2 home) {
        ViewPager pager = home.findViewById(R.id.pager);
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            pager.computeScroll();
        }
    }

    /** The list of the Identidades tab. */
    static ListAdapter identities(MainActivityTabbed2 home) {
        for (Fragment tab : home.getSupportFragmentManager().getFragments()) {
            if (tab instanceof IdentitiesTabFragment) {
                return ((ListFragment) tab.getChildFragmentManager().findFragmentById(R.id.fragmentIdentities)).getListAdapter();
            }
        }
        return null;
    }

    /** Clicks the shown view whose text is the string resource. */
    static void click(Activity activity, int text) {
        View view = find(activity.getWindow().getDecorView(), activity.getString(text));
        assertNotNull(activity.getString(text), view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Types the password into the app-password dialog and presses OK; returns the dialog. */
    static AlertDialog password(char[] password) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.password_edit)).setText(new String(password));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }
}
