/*
 * Seeds one direct request on the fixture server, hosts ListTransactions inside
 * ListTransactionsActivity and reads the list through the fragment. It waits until one row is laid
 * out, checks the row's message text, then clicks the row and expects RequestActivity started with
 * the same requestCode.
 */
package br.com.selranix.mobileid.settings;

import static br.com.selranix.mobileid.TestDevice.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import br.com.selranix.mobileid.R;
import br.com.selranix.mobileid.SigningFixture;
import br.com.selranix.mobileid.request.RequestActivity;

/** The pending requests list loads from the stand-in and opens a request with its extras. */
@RunWith(RobolectricTestRunner.class)
public class ListTransactionsTest {
    @Rule
    public final SigningFixture fx = new SigningFixture();

    @Test
    public void listsPendingRequestsAndOpensOne() {
        String code = fx.request("direct", "S");
        ListTransactionsActivity host = Robolectric.buildActivity(ListTransactionsActivity.class).setup().get();
        ListView list = ((ListTransactions) host.getSupportFragmentManager().findFragmentById(R.id.fragmentTransactions)).getListView();
        // getChildCount counts rows that are laid out, so the wait covers both the load finishing
        // and the row being drawn before getChildAt(0) is read.
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("Sistema Teste solicita assinatura direta.", ((TextView) list.getChildAt(0).findViewById(R.id.txtMensagem)).getText().toString());

        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent opened = shadowOf(host).getNextStartedActivity();
        assertEquals(RequestActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(code, opened.getStringExtra("requestCode"));
    }
}
