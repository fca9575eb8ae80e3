package com.prinevia.zdetection.internal.internalevent;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The identity the SDK's events and logins carry: the gallery id of the host app and the device's
 * uuid, kept in the preferences file "zevent".
 */
public class EventHelper {
    private static final String PREFS = "zevent";

    public String galleryId;
    public String uuid;

    public static void init(Context context, String galleryId) {
        prefs(context).edit().putString("gallery_id", galleryId).apply();
    }

    public static void saveUuid(Context context, String uuid) {
        prefs(context).edit().putString("uuid", uuid).apply();
    }

    /**
     * The identity stored for this app.
     */
    public EventHelper fromContext(Context context) {
        SharedPreferences p = prefs(context);
        galleryId = p.getString("gallery_id", null);
        uuid = p.getString("uuid", "");
        return this;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
