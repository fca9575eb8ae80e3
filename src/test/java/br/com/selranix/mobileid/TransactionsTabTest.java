/*
 * Drives the history tab of the home screen against the server that SigningFixture runs. Each test
 * seeds requests through the fixture, switches to navigation item 1, presses the search button and
 * then waits on the list adapter's count. The helpers history and historyScreen both wait for
 * btnSearch before they return, so later findViewById calls find the tab's views. The tests cover
 * filtering by pending status and type, a pending row opening RequestActivity, a reply that
 * arrives while the screen is paused, a pre-Oreo SDK level and a server address that fails.
 */
package br.com.selranix.mobileid;

import static br.com.selranix.mobileid.TestDevice.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import br.com.selranix.mobileid.request.RequestActivity;

/** The Histórico tab: search with filters, rows as the stand-in's history gives them, a pending row opens the request. */
@RunWith(RobolectricTestRunner.class)
public class TransactionsTabTest {
    @Rule
    public final SigningFixture fx = new SigningFixture();

    /**
     * Launches the home through HomeScreenTest and switches to the tab at index 1. It returns only
     * once btnSearch exists, so callers never look up views the tab has not attached yet.
     */
    private MainActivityTabbed2 history() throws Exception {
        MainActivityTabbed2 home = HomeScreenTest.launch();
        home.getSupportActionBar().setSelectedNavigationItem(1);
        waitFor(() -> home.findViewById(R.id.btnSearch) != null);
        return home;
    }

    /**
     * Builds a fresh row view from the adapter for the position, with no convertView, and reads
     * its txtMensagem text. This reads rows without relying on the ListView having laid out its
     * children.
     */
    private static String row(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.txtMensagem)).getText().toString();
    }

    @Test
    public void searchListsHistoryAndPendingRowOpensRequest() throws Exception {
        // The desktop signature stays pending and its code is kept, while the plugin request is
        // refused. An unfiltered search therefore yields 2 rows, and the pending radio with
        // spinner position 1 is expected to leave only the desktop row.
        String pending = fx.request("desktop", "S");
        fx.server.refuseRequest(fx.request("plugin", "A"));
        MainActivityTabbed2 home = history();
        ListView list = home.findViewById(R.id.lstTransactions);
        home.findViewById(R.id.btnSearch).performClick();
        waitFor(() -> list.getAdapter().getCount() == 2);

        ((RadioButton) home.findViewById(R.id.rbtPending)).setChecked(true);
        ((Spinner) home.findViewById(R.id.spnType)).setSelection(1);
        home.findViewById(R.id.btnSearch).performClick();
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertTrue(row(list, 0), row(list, 0).startsWith("Sistema Teste: Assinatura desktop pendente, "));

        // Clicking position 0 must start RequestActivity for a result, with the pending request's
        // code as the requestCode extra.
        list.performItemClick(null, 0, 0);
        Intent opened = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(RequestActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(pending, opened.getStringExtra("requestCode"));
    }

    /** The home as a launcher opens it, on the Histórico tab. */
    private ActivityController<MainActivity> historyScreen() {
        // setup runs create, start and resume, and visible attaches the window, so the activity is
        // built the way a launcher start would build it, not through HomeScreenTest.launch.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup().visible();
        screen.get().getSupportActionBar().setSelectedNavigationItem(1);
        waitFor(() -> screen.get().findViewById(R.id.btnSearch) != null);
        return screen;
    }

    @Test
    public void replyArrivingWhileTheScreenIsPausedEndsTheLoad() throws Exception {
        fx.request("desktop", "S");
        ActivityController<MainActivity> screen = historyScreen();
        ListView list = screen.get().findViewById(R.id.lstTransactions);
        screen.get().findViewById(R.id.btnSearch).performClick();
        // The loading dialog is captured before pausing, and the reply then lands while the
        // activity is paused. After resume the dialog must no longer be showing.
        Dialog loading = ShadowDialog.getLatestDialog();
        screen.pause();
        waitFor(() -> list.getAdapter().getCount() == 1);
        screen.resume();
        assertFalse(loading.isShowing());
    }

    @Test
    public void historyLoadsOnAndroidBeforeOreo() throws Exception {
        fx.request("desktop", "S");
        // SDK_INT is forced to N_MR1 only while the screen is built, and the finally block
        // restores the real level so a failure cannot leave it lowered for other tests.
        int sdk = Build.VERSION.SDK_INT;
        ActivityController<MainActivity> screen;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try {
            screen = historyScreen();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        ListView list = screen.get().findViewById(R.id.lstTransactions);
        screen.get().findViewById(R.id.btnSearch).performClick();
        waitFor(() -> list.getAdapter().getCount() == 1);
        // Driving pause, stop and destroy checks that a screen created at the lower level also
        // tears down without throwing.
        screen.pause().stop().destroy();
    }

    @Test
    public void failingHistoryPageShowsErrorAndEmptyState() throws Exception {
        // Points pref_server at port 1 on loopback, where the history request is expected to fail.
        // The empty-state container must become visible and the alert must carry
        // transaction_error_getting_data.
        PreferenceManager.getDefaultSharedPreferences(fx.app).edit().putString("pref_server", "https://127.0.0.1:1/SignerServices").commit();
        MainActivityTabbed2 home = history();
        home.findViewById(R.id.btnSearch).performClick();
        waitFor(() -> home.findViewById(R.id.empty_state_container).getVisibility() == View.VISIBLE);
        assertEquals(home.getString(R.string.transaction_error_getting_data),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
