package br.com.selranix.mobileidframework.notification;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.UUID;

/**
 * Identity of this device towards the server. The registration id is a random UUID made once and
 * kept in preferences; it never depends on the project number, because its bytes salt the vault
 * key. The push code is the last Firebase token received.
 */
public class DeviceService {

    private static final String DEVICE_PREFERENCES = "device_preferences";
    private static final String REGISTRATION_ID = "registration_id";
    private static final String PUSH_CODE = "push_code";

    private final Context context;
    private SharedPreferences preferences;

    /**
     * projectNumber names the push sender; it does not enter the registration id.
     */
    public DeviceService(Context context, String projectNumber) {
        this.context = context;
        preferences = context.getSharedPreferences(DEVICE_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Created on first use and then stable. The lock keeps two threads from creating different ids.
     */
    public String getRegistrationId() {
        synchronized (DeviceService.class) {
            String registrationId = preferences.getString(REGISTRATION_ID, null);
            if (registrationId == null) {
                registrationId = UUID.randomUUID().toString();
                preferences.edit().putString(REGISTRATION_ID, registrationId).commit();
            }
            return registrationId;
        }
    }

    public String getName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * Empty until a token has been received, so the signed request strings never hold "null".
     */
    public String getPushCode() {
        return preferences.getString(PUSH_CODE, "");
    }

    /**
     * Fetches the current Firebase token and keeps it as the push code. The server receives it
     * with the next identity registration. Without a Firebase configuration (no FirebaseApp) there
     * is no token to fetch, and the push code stays as it was.
     */
    public void registerOnGCM() {
        if (FirebaseApp.getApps(context).isEmpty()) {
            Log.w("DeviceService", "Firebase não configurado; código de push mantido");
            return;
        }
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(new OnSuccessListener<String>() {
            @Override
            public void onSuccess(String token) {
                Log.d("DeviceService", "Token de push atualizado");
                preferences.edit().putString(PUSH_CODE, token).apply();
            }
        });
    }
}
