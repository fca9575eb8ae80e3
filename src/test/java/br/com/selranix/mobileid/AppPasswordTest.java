/*
 * Drives the password screen through creating and then changing the app password, checking the
 * stored state through PasswordService after each step. Creation goes through three stages: input
 * that is too short keeps continue disabled, a mismatched confirmation is rejected, and the
 * confirmation screen finishes only after its switch is checked. Changing first asks for the old
 * password in a dialog.
 */
package br.com.selranix.mobileid;

import static br.com.selranix.mobileid.TestDevice.answerPassword;
import static br.com.selranix.mobileid.TestDevice.app;
import static br.com.selranix.mobileid.TestDevice.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import br.com.selranix.mobileid.keystore.AppPasswordActivity;
import br.com.selranix.mobileid.keystore.ConfirmPasswordActivity;
import br.com.selranix.mobileidframework.keystore.PasswordService;
import stubs.identity.StandInHarness;

/** Configuracoes item 3: create the app password, then change it. */
@RunWith(RobolectricTestRunner.class)
public class AppPasswordTest {

    /**
     * Reads the same store the screens write, so the assertions check the persisted password
     * rather than the text on screen.
     */
    private final PasswordService passwords = new PasswordService(app(), "427120331911");

    @Before
    public void deviceKeyStore() {
        StandInHarness.installProviders();
    }

    private static void type(AppPasswordActivity screen, String text) {
        ((EditText) screen.findViewById(R.id.password_edit)).setText(text);
    }

    private static void next(AppPasswordActivity screen) {
        screen.findViewById(R.id.password_continue).performClick();
    }

    @Test
    public void createsThenChangesThePassword() throws Exception {
        MainActivityTabbed2 home = HomeScreenTest.launch();
        // The intent for settings item 3 is kept, because the change flow relaunches the same
        // screen with it.
        Intent intent = TestDevice.tapSetting(home, 3);
        AppPasswordActivity screen = Robolectric.buildActivity(AppPasswordActivity.class, intent).setup().get();
        TextView message = screen.findViewById(R.id.password_view);

        // Two digits is under the four-character minimum, so continue stays disabled and the
        // message shows the minimum "4".
        type(screen, "12");
        assertFalse(screen.findViewById(R.id.password_continue).isEnabled());
        assertEquals(screen.getString(R.string.max_password, "4"), message.getText().toString());
        type(screen, "1234");
        next(screen);
        // "1235" does not match the first entry "1234", so the screen shows wrong_confirm and
        // nothing is stored.
        type(screen, "1235");
        next(screen);
        assertEquals(screen.getString(R.string.wrong_confirm), message.getText().toString());
        assertFalse(passwords.exists());

        // The test reads the first element after the matching entry; it is expected to be the
        // intent that opens the confirmation screen.
        List<Intent> sent = TestDevice.sentIntents();
        type(screen, "1234");
        next(screen);
        Intent confirm = sent.get(0);
        ActivityController<ConfirmPasswordActivity> confirmation = Robolectric.buildActivity(ConfirmPasswordActivity.class, confirm).setup();
        Button concluir = confirmation.get().findViewById(R.id.buttonConcluir);
        // With the read switch unchecked, Concluir only shows a toast and stores nothing.
        concluir.performClick();
        assertEquals(app().getString(R.string.marque_leu_entendeu), ShadowToast.getTextOfLatestToast());
        assertFalse(passwords.exists());
        ((Switch) confirmation.get().findViewById(R.id.switchLido)).setChecked(true);
        concluir.performClick();
        waitFor(() -> confirmation.get().isFinishing());
        // Robolectric does not deliver activity results by itself, so the confirmation's result
        // code is passed back to the password screen by hand.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), shadowOf(confirmation.get()).getResultCode(), null);
        assertTrue(screen.isFinishing());
        assertTrue(passwords.isPasswordValid("1234".toCharArray()));

        // Change: the old password is asked first; a wrong one keeps the dialog open.
        AppPasswordActivity change = Robolectric.buildActivity(AppPasswordActivity.class, intent).setup().get();
        // The wrong old password "9999" leaves the wrong_password error on the dialog.
        assertEquals(app().getString(R.string.wrong_password), TestDevice.dialogError(answerPassword("9999".toCharArray())));
        answerPassword("1234".toCharArray());
        Thread.sleep(200); // the dialog hands the old password over on its own thread
        type(change, "56789");
        next(change);
        type(change, "56789");
        next(change);
        waitFor(change::isFinishing);
        // After the change the screen ends with RESULT_OK, only "56789" is accepted, and "1234" is
        // rejected.
        assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());
        assertTrue(passwords.isPasswordValid("56789".toCharArray()));
        assertFalse(passwords.isPasswordValid("1234".toCharArray()));
    }
}
