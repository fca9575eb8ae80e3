/*
 * Starts the app against a live server rather than checking a flow. It installs the harness
 * providers and starts the server, then points the app at it: the pref_server default preference
 * gets the server's url, and the termo.server.prod and termo.server.homolog system properties get
 * its term urls. It then launches the home screen and prints the title, the action-bar tabs with
 * the selected one in angle brackets, and the text of each visible TextView in view-tree order.
 * Finally it draws the decor view into target/screenshots/launcher.png.
 */
package br.com.selranix.mobileid;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.identity.IdentityServer;
import stubs.identity.StandInHarness;

/**
 * The start command (README): with the identity-server stand-in up and the app's settings pointing
 * at it, runs the launcher activity as a launcher would, prints what the screen shows and saves
 * target/screenshots/launcher.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {

    @Test
    public void start() throws Exception {
        StandInHarness.installProviders();
        IdentityServer server = StandInHarness.start();
        // commit writes synchronously, so the preference is stored before the home screen reads
        // it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_server", server.url()).commit();
        // Term url 0 goes to the prod property and 1 to the homolog one.
        System.setProperty("termo.server.prod", server.termUrl(0));
        System.setProperty("termo.server.homolog", server.termUrl(1));
        System.out.println("identity server stand-in: " + server.url());
        MainActivityTabbed2 home = HomeScreenTest.launch();
        ActionBar bar = home.getSupportActionBar();
        StringBuilder screen = new StringBuilder("[title] ").append(home.getTitle()).append('\n');
        for (int i = 0; i < bar.getTabCount(); i++) {
            boolean selected = i == bar.getSelectedNavigationIndex();
            // With three tabs and index 1 selected, the line reads "[A] <B> [C] ".
            screen.append(selected ? "<" : "[").append(bar.getTabAt(i).getText()).append(selected ? "> " : "] ");
        }
        screen.append('\n');
        View decor = home.getWindow().getDecorView();
        dump(decor, screen);
        System.out.print(screen);

        File dir = new File("target/screenshots");
        // Fails only if the directory neither exists nor can be created.
        assertTrue(dir.isDirectory() || dir.mkdirs());
        File png = new File(dir, "launcher.png");
        // The bitmap takes the decor's laid-out size. With the xhdpi qualifier one dp is two
        // pixels, so the 360dp by 640dp screen is 720 by 1280 pixels. NATIVE graphics mode lets
        // draw render real pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(png)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    private static void dump(View v, StringBuilder out) {
        // A view that is not shown or has no visible rectangle is skipped along with its whole
        // subtree.
        if (!v.isShown() || !v.getGlobalVisibleRect(new android.graphics.Rect())) {
            return;
        }
        // TextViews with empty text add no line, but their children, if any, are still walked.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append('[').append(v.getClass().getSimpleName()).append("] ").append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                dump(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
