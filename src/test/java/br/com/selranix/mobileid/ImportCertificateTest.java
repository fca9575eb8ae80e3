/*
 * Imports a .pfx made for "Maria Titular" through three entry points: the home screen's import
 * button and the chooser it starts, an ACTION_SEND share resolved to ReceiveCertificateActivity,
 * and the certificate-folder list reached from EmptyKeyStoreActivity. Each successful path ends in
 * answerImportDialogs, which answers the file password, confirms the certificate shown, answers
 * the app password, then waits for the imported toast and one device on the server. Each test gets
 * its own server from start, and stop ends it. The failure tests check that an unreadable file, a
 * cancel or a wrong file password leave no device for the CPF.
 */
package br.com.selranix.mobileid;

import static br.com.selranix.mobileid.TestDevice.APP_PW;
import static br.com.selranix.mobileid.TestDevice.FILE_PW;
import static br.com.selranix.mobileid.TestDevice.answerPassword;
import static br.com.selranix.mobileid.TestDevice.app;
import static br.com.selranix.mobileid.TestDevice.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import br.com.selranix.mobileid.keystore.AppPasswordActivity;
import br.com.selranix.mobileid.keystore.EmptyKeyStoreActivity;
import br.com.selranix.mobileid.keystore.NavigationDrawerActivity;
import br.com.selranix.mobileid.keystore.ReceiveCertificateActivity;
import stubs.identity.IdentityServer;
import stubs.identity.StandInHarness;

/** Jobs 2-4: a .pfx comes in through the picker, a share from another app, or the certificate folder. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FileImageDecoderShadow.class)
public class ImportCertificateTest {

    /**
     * The subject the success toast is formatted with. The part after the colon is the CPF asked
     * of devicesOf.
     */
    private static final String CN = "Maria Titular:12345678909";
    private IdentityServer server;

    @Before
    public void start() throws Exception {
        // Created before and stopped after each test, so each test works against its own server.
        server = TestDevice.server(true);
    }

    @After
    public void stop() throws Exception {
        StandInHarness.stop(server);
    }

    /** File password, the certificate shown, the app password; then waits for the result. */
    private void answerImportDialogs() {
        // The order is fixed: file password, then the dialog showing the certificate, then the app
        // password. Answering out of order would hit the wrong dialog.
        answerPassword(FILE_PW);
        TestDevice.confirmLatestDialog();
        answerPassword(APP_PW);
        // The import finishes after the last dialog. The wait ends only on the toast formatted
        // with CN, and exactly one device must then exist for the CPF.
        waitFor(() -> app().getString(R.string.certificate_imported_success, CN).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, server.devicesOf("12345678909").size());
    }

    @Test
    public void importsThroughThePickerAndShowsTheCardInIdentidades() throws Exception {
        // Set before importing. The share test shows that without one the flow first starts
        // AppPasswordActivity.
        TestDevice.setAppPassword(APP_PW);
        File pfx = TestDevice.pfx(server, app().getCacheDir(), "Maria Titular");
        MainActivityTabbed2 home = HomeScreenTest.launch();
        home.getSupportActionBar().setSelectedNavigationItem(2);
        // Lets the pager reach tab 2, so the new_import button is laid out when click looks for it
        // by its text.
        IssueSteps.settle(home);
        TestDevice.click(home.getWindow().getDecorView(), home.getString(R.string.new_import));
        ShadowActivity.IntentForResult picker = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
        // Stands in for the chooser's answer: the returned intent's data is the file URI of the
        // pfx written to the cache dir.
        shadowOf(home).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pfx)));
        answerImportDialogs();
        assertFalse(home.isFinishing());
        IssueSteps.settle(home);
        // The home screen stays open after the import, and its Identidades adapter already has one
        // row. A second launch then checks that a new home screen lists it too, with the card at
        // -1.
        assertEquals(1, IssueSteps.identities(home).getCount());

        ListView identities = HomeScreenTest.launch().findViewById(android.R.id.list);
        assertEquals(1, identities.getAdapter().getCount());
        assertEquals(-1, TestDevice.cardSource(identities.getChildAt(0)));
    }

    @Test
    public void sharedFileAsksForAnAppPasswordFirst() throws Exception {
        File pfx = TestDevice.pfx(server, app().getCacheDir(), "Maria Titular");
        Intent share = new Intent(Intent.ACTION_SEND).setType("application/x-pkcs12").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(pfx));
        // Checks the manifest: a share of type application/x-pkcs12 must resolve to
        // ReceiveCertificateActivity.
        assertEquals(ReceiveCertificateActivity.class.getName(), app().getPackageManager().resolveActivity(share, 0).activityInfo.name);
        ReceiveCertificateActivity screen = Robolectric.buildActivity(ReceiveCertificateActivity.class, share).setup().get();
        // With no app password set, the share screen first starts AppPasswordActivity.
        Intent create = shadowOf(screen).getNextStartedActivity();
        assertEquals(AppPasswordActivity.class.getName(), create.getComponent().getClassName());

        TestDevice.setAppPassword(APP_PW);
        // The password is set directly, and RESULT_OK is returned for that same intent, which
        // moves the share screen on to the import dialogs.
        shadowOf(screen).receiveResult(create, Activity.RESULT_OK, new Intent());
        answerImportDialogs();
        // Unlike the picker path, the share screen finishes after a successful import.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void importsFromTheCertificateFolder() throws Exception {
        TestDevice.setAppPassword(APP_PW);
        // Writing the pfx into selranixFolder is what makes it appear as the single row of the
        // folder list.
        TestDevice.pfx(server, TestDevice.selranixFolder(), "Maria Titular");
        ListView files = openFolderList();
        assertEquals(1, files.getAdapter().getCount());
        TestDevice.tapRow(files, 0);
        answerImportDialogs();
        assertTrue(((Activity) files.getContext()).isFinishing());
    }

    @Test
    public void pickedFileThatCannotBeOpenedIsReported() throws Exception {
        MainActivityTabbed2 home = HomeScreenTest.launch();
        home.getSupportActionBar().setSelectedNavigationItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        ((ViewGroup) home.getSupportFragmentManager().getFragments().get(2).getView()).getChildAt(1).performClick();
        Intent picker = shadowOf(home).getNextStartedActivityForResult().intent;
        // The URI names a file that was never written, so opening it fails and the alert shows
        // cert_not_imported.
        shadowOf(home).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(app().getCacheDir(), "apagado.pfx"))));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app().getString(R.string.cert_not_imported), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** Cancel on the file password, on the certificate shown and on the app password: each is reported once. */
    @Test
    public void cancellingAnImportDialogIsReportedOnce() throws Exception {
        TestDevice.setAppPassword(APP_PW);
        TestDevice.pfx(server, TestDevice.selranixFolder(), "Maria Titular");
        // answered counts the dialogs answered before the cancel: at 0 the file password is
        // cancelled, at 1 the certificate shown, at 2 the app password.
        for (int answered = 0; answered < 3; answered++) {
            // Reset each round, so shownToastCount counts only this round's toasts.
            ShadowToast.reset();
            // Each round opens a fresh folder list and taps its only row.
            TestDevice.tapRow(openFolderList(), 0);
            if (answered > 0) answerPassword(FILE_PW);
            if (answered > 1) TestDevice.confirmLatestDialog();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // cert_not_imported from the first two dialogs, then the result the list shows
            assertEquals(answered < 2 ? 2 : 1, ShadowToast.shownToastCount());
            // Example: at answered = 1 the certificate dialog is cancelled, giving two toasts, the
            // last "Importação cancelada". At answered = 2 the app-password cancel gives one
            // toast, "Operação de importação cancelada.".
            assertEquals(answered < 2 ? "Importação cancelada" : "Operação de importação cancelada.", ShadowToast.getTextOfLatestToast());
        }
        // None of the three cancels registers a device.
        assertTrue(server.devicesOf("12345678909").isEmpty());
    }

    @Test
    public void wrongFilePasswordShowsWrongPassword() throws Exception {
        TestDevice.setAppPassword(APP_PW);
        TestDevice.pfx(server, TestDevice.selranixFolder(), "Maria Titular");
        ListView files = openFolderList();
        TestDevice.tapRow(files, 0);
        AlertDialog dialog = answerPassword("errada".toCharArray());
        // A wrong file password keeps the same dialog showing with the wrong_password error, and
        // the import goes no further.
        assertTrue(dialog.isShowing());
        assertEquals(app().getString(R.string.wrong_password), TestDevice.dialogError(dialog));
        assertTrue(server.devicesOf("12345678909").isEmpty());
    }

    /** The empty-keystore screen's button opens the list of the certificate folder. */
    private ListView openFolderList() {
        // The button is child 1 of the first child of the content view. The empty screen finishes
        // once it starts the next activity, and the intent it started is used to build the
        // NavigationDrawerActivity whose android.R.id.list is returned.
        EmptyKeyStoreActivity empty = Robolectric.buildActivity(EmptyKeyStoreActivity.class).setup().get();
        ViewGroup content = (ViewGroup) ((ViewGroup) empty.findViewById(android.R.id.content)).getChildAt(0);
        content.getChildAt(1).performClick();
        Intent next = shadowOf(empty).getNextStartedActivity();
        assertTrue(empty.isFinishing());
        NavigationDrawerActivity drawer = Robolectric.buildActivity(NavigationDrawerActivity.class, next).setup().get();
        View list = drawer.findViewById(android.R.id.list);
        assertNotNull(list);
        assertFalse(drawer.isFinishing());
        return (ListView) list;
    }
}
