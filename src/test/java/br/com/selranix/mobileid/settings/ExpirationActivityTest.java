/*
 * Builds an expiration push from the first device certificate's issuer and hexadecimal serial, and
 * lets GcmMessageHandler.createNotification post it. ExpirationActivity is then opened from the
 * last intent of the notification's content stack. The notice text, the renewal action and the Up
 * button are checked in that order, because each click is read back from the activity's queue of
 * started intents.
 */
package br.com.selranix.mobileid.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import br.com.selranix.mobileid.MainActivity;
import br.com.selranix.mobileid.R;
import br.com.selranix.mobileid.SigningFixture;
import br.com.selranix.mobileid.notification.GcmMessageHandler;
import br.com.selranix.mobileidframework.keystore.CSCertificate;
import br.com.selranix.mobileidframework.keystore.KeyStoreServiceFactory;

/** The expiry notice, opened from its notification: days left, renewal page, Up to the home. */
@RunWith(RobolectricTestRunner.class)
public class ExpirationActivityTest {
    @Rule
    public final SigningFixture fx = new SigningFixture();

    @Test
    public void expiryNotificationOpensNoticeWithDaysLeft() {
        CSCertificate cert = new KeyStoreServiceFactory(fx.app, "YOUR_APPLICATION_TOKEN")
                .newInstanceOfDeviceKeyStoreService(null).getCertificates().get(0);
        Bundle data = new Bundle();
        data.putString("origin", "expiration");
        data.putString("issuer", cert.getCert().getIssuerX500Principal().getName());
        // BigInteger.toString(16) sends the serial as lowercase hex, and the issuer is the
        // certificate's X.500 name.
        data.putString("serialNumber", cert.getSerialNumber().toString(16));
        // 77 becomes the notification id, and the test later expects that notification to be
        // cleared.
        data.putString("verificationCode", "77");
        GcmMessageHandler handler = Robolectric.buildService(GcmMessageHandler.class).create().get();
        handler.createNotification(handler, data);
        NotificationManager manager = fx.app.getSystemService(NotificationManager.class);
        Intent[] stack = shadowOf(manager.getActiveNotifications()[0].getNotification().contentIntent).getSavedIntents();

        ExpirationActivity notice = Robolectric.buildActivity(ExpirationActivity.class, stack[stack.length - 1]).setup().get();
        // The message must be the certificado_vai_vencer_daqui_a format filled with the
        // certificate's getDiasAVencer value.
        assertEquals(String.format(fx.app.getString(R.string.certificado_vai_vencer_daqui_a), cert.getDiasAVencer()),
                ((TextView) notice.findViewById(R.id.textViewMessageExp)).getText().toString());

        // abrirCertiApp, called with a null View, must cancel notification 77 and start an
        // ACTION_VIEW intent.
        notice.abrirCertiApp(null);
        assertNull(shadowOf(manager).getNotification(77));
        assertEquals(Intent.ACTION_VIEW, shadowOf(notice).getNextStartedActivity().getAction());

        // Up must start MainActivity with FLAG_ACTIVITY_CLEAR_TOP set. The mask checks only that
        // bit, so other flags may also be present.
        shadowOf(notice).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(notice).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }
}
