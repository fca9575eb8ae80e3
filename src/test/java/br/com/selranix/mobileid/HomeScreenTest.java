/*
 * Launches the home activity the same way the launcher does and checks its tabbed action bar. Tab
 * selection and the ViewPager must follow each other in both directions. The first fragment shows
 * the empty state when no certificate exists, and the settings tab lists nine entries. The main
 * looper is idled after each UI change so that posted work completes before the assertions.
 */
package br.com.selranix.mobileid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.identity.StandInHarness;

/** The start: the launcher opens the home with its four tabs kept in step with the pager. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    @Before
    public void deviceKeyStore() {
        StandInHarness.installProviders();
    }

    /**
     * Other tests reuse this to reach the home screen from the launcher intent.
     */
    static MainActivityTabbed2 launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull(launch);
        // The activity class comes from the manifest's launcher entry, and asSubclass throws if it
        // is not a MainActivityTabbed2.
        String name = context.getPackageManager().resolveActivity(launch, 0).activityInfo.name;
        MainActivityTabbed2 home = (MainActivityTabbed2) Robolectric
                .buildActivity(Class.forName(name).asSubclass(MainActivityTabbed2.class), launch).setup().visible().get();
        // Robolectric queues main-looper work, so it is run here to attach fragments and tabs
        // before the caller inspects them.
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    @Test
    public void launcherOpensHomeWithFourTabsInStepWithPager() throws Exception {
        MainActivityTabbed2 home = launch();
        ActionBar bar = home.getSupportActionBar();
        ViewPager pager = home.findViewById(R.id.pager);
        assertEquals(ActionBar.NAVIGATION_MODE_TABS, bar.getNavigationMode());
        assertEquals(4, bar.getTabCount());
        assertEquals("Configuracoes", bar.getTabAt(3).getText());

        // Selecting tab 2 must move the pager to page 2.
        bar.selectTab(bar.getTabAt(2));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pager.getCurrentItem());

        // The reverse direction: moving the pager to page 1 must select tab 1.
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, bar.getSelectedNavigationIndex());
    }

    @Test
    public void tabsShowTheirContent() throws Exception {
        MainActivityTabbed2 home = launch();
        // Identidades, with no certificate on the device
        View identities = home.getSupportFragmentManager().getFragments().get(0).getView();
        assertEquals(home.getString(R.string.empty_identities_title),
                ((TextView) identities.findViewById(R.id.empty_state_title)).getText().toString());
        // Configuracoes lists its nine entries
        home.getSupportActionBar().setSelectedNavigationItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        ListView items = home.findViewById(R.id.lstConfigItems);
        assertEquals(9, items.getAdapter().getCount());
    }
}
