/*
 * Whenever Firebase issues a new registration token, this re-registers the device through
 * DeviceService with a fixed sender ID; the token argument itself is not passed on.
 */
package br.com.selranix.mobileid.notification;

import br.com.selranix.mobileidframework.notification.DeviceService;

import com.google.firebase.messaging.FirebaseMessagingService;

public class MobileIdFirebaseInstanceIDService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        new DeviceService(getApplicationContext(), "YOUR_SENDER_ID").registerOnGCM();
    }
}
