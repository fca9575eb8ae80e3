/*
 * Turns each incoming Firebase data message into a system notification that opens an activity when
 * tapped. onMessageReceived copies the message data into a Bundle and passes it to
 * createNotification. That method chooses ExpirationActivity when the "origin" entry equals
 * "expiration" and RequestActivity otherwise, attaches the whole bundle as extras and posts the
 * notification. A "verificationCode" entry, when present, becomes the notification ID.
 */
package br.com.selranix.mobileid.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import br.com.selranix.mobileid.R;
import br.com.selranix.mobileid.request.RequestActivity;
import br.com.selranix.mobileid.settings.ExpirationActivity;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class GcmMessageHandler extends FirebaseMessagingService {

    /**
     * Every data entry becomes a String extra under its own key, so the opened activity reads the
     * same keys the sender used.
     */
    private Bundle getBundleFromRemoteMessage(RemoteMessage remoteMessage) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        return bundle;
    }

    public void createNotification(Context context, Bundle bundle) {

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

        // A missing origin counts as empty and so opens RequestActivity.
        String origin = (bundle.getString("origin") != null) ? bundle.getString("origin") : "";
        Intent notificationIntent;

        if(origin.equals("expiration")){
            notificationIntent = new Intent(context, ExpirationActivity.class);
            // addParentStack pushes the activity's declared parent chain first, so Back from the
            // opened screen walks through those parents.
            stackBuilder.addParentStack(ExpirationActivity.class);
        } else {
            notificationIntent = new Intent(context, RequestActivity.class);
            stackBuilder.addParentStack(RequestActivity.class);
        }

        notificationIntent.putExtras(bundle);
        stackBuilder.addNextIntent(notificationIntent);

        String verificationCode = bundle.getString("verificationCode");
        int notificationID = 0;

        if (verificationCode != null) {
            // parseInt throws NumberFormatException for a code that is not a decimal int, for
            // example "12a" or "12345678901", and no notification is posted; "0042" gives ID 42.
            notificationID = Integer.parseInt(verificationCode);
        }

        // This ID is both the PendingIntent request code and the notification ID. Distinct codes
        // give separate notifications. Messages without a code all share 0 and replace one
        // another; the intent is updated, so the newest message's extras are the ones opened.
        PendingIntent intent = stackBuilder.getPendingIntent(notificationID, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);


        NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String channelID = context.getString(R.string.selranix_channel_id);
        // Notification channels exist only from Android 8.0 (API 26). Creating a channel whose ID
        // already exists does not add a second one. The ID also serves as the visible channel
        // name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelID, channelID, NotificationManager.IMPORTANCE_HIGH);
            mgr.createNotificationChannel(channel);
        }
        // Before Android 8.0 the priority and vibrate defaults set here decide how the
        // notification alerts; from 8.0 on, the channel's importance decides.
        Notification note = new NotificationCompat.Builder(context, channelID)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(bundle.getString("contentText"))
                .setSmallIcon(R.drawable.identidade_30px)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ico_mobileid))
                .setDefaults(Notification.DEFAULT_VIBRATE)
                .setContentIntent(intent)
                .setPriority(Notification.PRIORITY_HIGH).build();

        mgr.notify(notificationID, note);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // The whole data map, extras included, goes to the log before the null check below.
        Log.i("MOBILEID-GcmHadler", remoteMessage.getData().toString());

        if (remoteMessage.getData() != null) {
            Bundle bundle = getBundleFromRemoteMessage(remoteMessage);
            createNotification(getBaseContext(), bundle);
        }
    }
}
