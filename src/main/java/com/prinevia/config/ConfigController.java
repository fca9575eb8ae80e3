package com.prinevia.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zips.Zcloud;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;

/**
 * The SDK's licence and login configuration.
 *
 * A licence key is only taken once the engine's licence check (Zcloud.login with the key) accepts
 * it; then the key is saved for later starts. The host app's login configuration is read from
 * zconfig.json in its files folder (copied there from assets/zdetection by initialisation).
 */
public final class ConfigController {
    private static final String PREFS = "zconfig";
    private static final String PREF_LICENSE = "license_key";

    public static String galleryId;
    public static String entitlements;
    public static String ignoreLoginBefore;
    public static String tenantId;
    public static String acceptor;
    public static String appId;
    public static String userName;
    public static String password;
    public static String activationId;

    private static String licenseText;
    private static boolean force;
    private static JSONObject config = new JSONObject();

    private ConfigController() {
    }

    public static void setDeviceId(String id) {
        Zcloud.setUniqueDeviceId(id);
    }

    /**
     * True only when the engine accepts the key. An accepted key is saved in the app's
     * preferences; a refused one changes nothing.
     */
    public static synchronized boolean setLicenseKey(Context context, byte[] keyfile) {
        if (keyfile == null || keyfile.length == 0) {
            return false;
        }
        String text = new String(keyfile, StandardCharsets.UTF_8);
        int status = Zcloud.login(text);
        if (status != 0) {
            ZLog.w("ConfigController: licence refused", "status", status);
            return false;
        }
        licenseText = text;
        entitlements = entitlementsOf(text);
        if (context != null) {
            prefs(context).edit().putString(PREF_LICENSE, Base64.encodeToString(keyfile, Base64.NO_WRAP)).apply();
        }
        return true;
    }

    /**
     * The key alone decides which detections run, so allowOnlySelectedDetections adds nothing.
     */
    public static boolean setLicenseKey(byte[] keyfile, boolean allowOnlySelectedDetections) {
        return setLicenseKey(ZDetectionInternal.getAppContext(), keyfile);
    }

    public static boolean hasLicense() {
        return licenseText != null;
    }

    /**
     * The accepted licence key, or "" without one.
     */
    public static String getLicenseText() {
        return licenseText == null ? "" : licenseText;
    }

    /**
     * Puts a saved key through the licence check again.
     */
    public static boolean readSavedLicenseKey(Context context) {
        String saved = prefs(context).getString(PREF_LICENSE, null);
        return saved != null && setLicenseKey(context, Base64.decode(saved, Base64.NO_WRAP));
    }

    public static boolean isFeatureEnabled(ConfigKey key) {
        return config.optBoolean(key.getJsonKey(), false);
    }

    /**
     * Reads zconfig.json. A missing or unreadable file leaves the login settings unset.
     */
    public static void initConfig(Context context) {
        File file = context.getFileStreamPath("zconfig.json");
        JSONObject json = new JSONObject();
        if (file.exists()) {
            try (FileInputStream in = new FileInputStream(file)) {
                byte[] data = new byte[(int) file.length()];
                int read = 0;
                while (read < data.length) {
                    read += in.read(data, read, data.length - read);
                }
                json = new JSONObject(new String(data, StandardCharsets.UTF_8));
            } catch (Exception e) {
                ZLog.errorException("ConfigController: cannot read zconfig.json", e);
            }
        }
        config = json;
        galleryId = json.optString("gallery_id", null);
        appId = json.optString("app_id", null);
        tenantId = json.optString("tenant_id", null);
        acceptor = json.optString("acceptor", null);
        userName = json.optString("username", null);
        password = json.optString("password", null);
        activationId = json.optString("activation_id", null);
        ignoreLoginBefore = json.optString("ignore_login_before", null);
        force = json.optBoolean("force", false);
    }

    public static boolean isForce() {
        return force;
    }

    public static boolean hasLogin() {
        return userName != null && !userName.isEmpty() && password != null && !password.isEmpty();
    }

    /**
     * A key in JSON form may name its entitlements; any other key has none.
     */
    private static String entitlementsOf(String text) {
        try {
            return new JSONObject(text).optString("entitlements", null);
        } catch (JSONException e) {
            return null;
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
