package br.com.selranix.mobileid;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;
import androidx.viewpager.widget.ViewPager;

import java.time.Duration;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import br.com.selranix.mobileid.presentation.ui.activities.IdentitiesTabFragment;
import br.com.selranix.mobileidframework.services.EmissaoServices;
import stubs.identity.IdentityServer;

/** Shared steps of the issuance tests: the app password, an issued certificate and the home's identities. */
final class IssueSteps {
    static final char[] PASSWORD = "senha123".toCharArray();

    private IssueSteps() {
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
        TestDevice.answerPassword(PASSWORD);
        TestDevice.waitFor(screen::isFinishing);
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
}
