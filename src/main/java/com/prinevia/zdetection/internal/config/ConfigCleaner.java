package com.prinevia.zdetection.internal.config;

import android.content.Context;

import com.prinevia.zdetection.internal.internalevent.EventHelper;
import com.prinevia.zdetection.utils.ZipsStatistics;

/**
 * Logs the device out: drops the stored login, auth token, communication channel and uuid. The
 * last login date stays, so the next login is newer than ignore_login_before.
 */
public final class ConfigCleaner {
    private ConfigCleaner() {
    }

    public static void clean(Context context) {
        context.getSharedPreferences("zcloud", Context.MODE_PRIVATE).edit()
                .remove("AUTH_TOKEN").remove("login").remove("COMMUNICATION_CHANNEL").commit();
        EventHelper.saveUuid(context, "");
        ZipsStatistics.setStat("STAT_LOGIN_DATE", 0L);
    }
}
