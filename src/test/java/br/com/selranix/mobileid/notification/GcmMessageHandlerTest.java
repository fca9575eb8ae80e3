/*
 * Checks that GcmMessageHandler is the only service in the app that answers the Firebase messaging
 * event, and that onMessageReceived turns a data payload into a posted notification. The
 * notification is looked up by the verificationCode value as its id. The last intent in its
 * content PendingIntent's saved stack is the one expected to open RequestActivity with the request
 * code.
 */
package br.com.selranix.mobileid.notification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import br.com.selranix.mobileid.request.RequestActivity;

/** Push: a data message becomes a notification that opens its own request. */
@RunWith(RobolectricTestRunner.class)
public class GcmMessageHandlerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void dataMessageBecomesNotificationOpeningTheRequest() {
        // Queries the package for services that handle com.google.firebase.MESSAGING_EVENT.
        // Exactly one must match, and it must be GcmMessageHandler.
        List<ResolveInfo> receivers = app.getPackageManager().queryIntentServices(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0);
        assertEquals(1, receivers.size());
        assertEquals(GcmMessageHandler.class.getName(), receivers.get(0).serviceInfo.name);

        Bundle data = new Bundle();
        data.putString("origin", "plugin");
        data.putString("requestType", "S");
        data.putString("requestCode", "r-1");
        data.putString("verificationCode", "4321");
        data.putString("contentText", "Sistema Teste solicita assinatura.");
        // The RemoteMessage is built straight from the Bundle, so its data map holds these keys,
        // and the handler runs on a service that Robolectric created.
        Robolectric.buildService(GcmMessageHandler.class).create().get().onMessageReceived(new RemoteMessage(data));

        // The id 4321 equals the verificationCode sent, and the notification must be on the
        // channel asserted below.
        Notification note = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(4321);
        assertEquals("selranix_channel_id", note.getChannelId());
        // The content intent holds a stack of intents, and the test takes the last one as the
        // intent that opens the request.
        Intent[] stack = shadowOf(note.contentIntent).getSavedIntents();
        Intent opened = stack[stack.length - 1];
        assertEquals(RequestActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("r-1", opened.getStringExtra("requestCode"));
    }

    @Test
    public void pushesWithoutCodeEachOpenTheirOwnRequest() {
        GcmMessageHandler handler = Robolectric.buildService(GcmMessageHandler.class).create().get();
        // Both pushes carry verificationCode -1, so they share notification id -1 and the second
        // replaces the first. Its content intent must carry r-B, which means the PendingIntent for
        // the second push must not keep r-A's extras.
        for (String request : new String[]{"r-A", "r-B"}) {
            Bundle data = new Bundle();
            data.putString("origin", "desktop");
            data.putString("requestCode", request);
            data.putString("verificationCode", "-1");
            data.putString("contentText", "Intranet Tau solicita assinatura.");
            handler.onMessageReceived(new RemoteMessage(data));
        }
        Notification note = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(-1);
        Intent[] stack = shadowOf(note.contentIntent).getSavedIntents();
        assertEquals("r-B", stack[stack.length - 1].getStringExtra("requestCode"));
    }
}
