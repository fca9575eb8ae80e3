/*
 * Taps Ajuda and Configurações by their text on the first home fragment. It checks that help text
 * appears, then opens settings entry 8 and expects the about text formatted with version "1.0".
 */
package br.com.selranix.mobileid;

import static org.junit.Assert.assertNotNull;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import br.com.selranix.mobileid.settings.SettingsActivity;

/** The home's Ajuda and Configurações buttons, and Sobre from the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class HelpSettingsAboutTest {

    @Test
    public void homeButtonsOpenHelpAndSettingsAndAboutShowsTheVersion() throws Exception {
        // HomeScreenTest's @Before does not run for this class, so its provider setup is called
        // directly.
        new HomeScreenTest().deviceKeyStore();
        MainActivityTabbed2 home = HomeScreenTest.launch();
        View identities = home.getSupportFragmentManager().getFragments().get(0).getView();

        TestDevice.click(identities, home.getString(R.string.help));
        HelpActivity help = TestDevice.next(home, HelpActivity.class);
        assertNotNull(TestDevice.find(help.getWindow().getDecorView(), help.getString(R.string.help_text)));

        TestDevice.click(identities, home.getString(R.string.settings));
        SettingsActivity settings = TestDevice.next(home, SettingsActivity.class);
        // Index 8 is the last of the nine settings entries that HomeScreenTest counts.
        TestDevice.tapSetting(settings.findViewById(R.id.lstConfigItems), 8);
        ConfigurationAboutActivity about = TestDevice.next(settings, ConfigurationAboutActivity.class);
        assertNotNull(TestDevice.find(about.getWindow().getDecorView(), about.getString(R.string.about_text, "1.0")));
    }
}
