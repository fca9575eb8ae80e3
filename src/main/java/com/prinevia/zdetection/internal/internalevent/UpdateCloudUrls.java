/*
 * Handles the update-cloud-URLs internal event by taking its single payload and applying it in
 * three steps. First it stores the scan, upload, site-insight and danger-zone URLs in ConfigStore.
 * Then it records the danger-zone flag and starts or stops its controller, and finally it records
 * the site-insight flag. Only non-empty URLs overwrite stored values, so a payload with blank URLs
 * keeps the previous ones.
 */
package com.prinevia.zdetection.internal.internalevent;

import android.content.Context;
import android.text.TextUtils;

import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.api.v1.dangerzone.DangerZoneController;
import com.prinevia.zdetection.internal.handler.InternalEventHandler;
import com.prinevia.zdetection.utils.ConfigStore;
import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.internal.ZipsInternal;

/**
 * This class is responsible for applying the cloud urls and related configuration.
 *
 * @hide
 */
public class UpdateCloudUrls implements InternalEventHandler {

    /**
     * @see InternalEventHandler#getEventName()
     */
    @Override
    public ZipsInternal.zips_event_names getEventName() {
        return ZipsInternal.zips_event_names.EVENT_UPDATE_CLOUD_URLS;
    }

    /**
     * @see InternalEventHandler#handle(Context, ZipsInternal.zIPSEvent, String)
     */
    @Override
    public void handle(Context ctx, ZipsInternal.zIPSEvent event, String traceId) {
        log("handle()");
        applyCloudUrls(event.getActionUpdateCloudUrls());
        applyDangerZoneConfig(ctx, event.getActionUpdateCloudUrls());
        applySiteInsightConfig(event.getActionUpdateCloudUrls());
    }

    private void applyDangerZoneConfig(Context ctx, ZipsInternal.zEventUpdateCloudUrls cloudUrls) {
        log("\tsetDangerZoneConfig: " + cloudUrls.getDangerzoneEnabled());
        // The statistic is recorded before the controller lookup, so it reflects the requested
        // state even when the controller is null and nothing is started or stopped.
        ZipsStatistics.setBooleanStat("STAT_DANGERZONE_ENABLED", cloudUrls.getDangerzoneEnabled());
        DangerZoneController dangerZone = ZDetection.getDangerZoneController(ctx);
        if (dangerZone != null) {
            if (cloudUrls.getDangerzoneEnabled()) {
                dangerZone.start();
            } else {
                dangerZone.stop();
            }
        } else {
            log("\tDangerZoneController - can't start or stop now.");
        }
    }

    private void applyCloudUrls(ZipsInternal.zEventUpdateCloudUrls cloudUrls) {
        log("setCloudUrls()");
        if (!TextUtils.isEmpty(cloudUrls.getMalwareScanUrl())) {
            ConfigStore.set("MALWARE_URL", cloudUrls.getMalwareScanUrl());
            // String.replace swaps every occurrence. A scan URL ending in /samples/query therefore
            // yields /samples/upload here and /urls/validate for the site-insight URL below, while
            // a URL without these words is stored unchanged under all three keys.
            ConfigStore.set("UPLOAD_URL", cloudUrls.getMalwareScanUrl().replace("query", "upload"));
            ConfigStore.set("STAT_SITEINSIGHT_URL", cloudUrls.getMalwareScanUrl().replace("samples", "urls").replace("query", "validate"));
        }
        // The danger-zone URL is checked separately, so either URL can be updated without the
        // other.
        if (!TextUtils.isEmpty(cloudUrls.getDangerZoneUrl())){
            ConfigStore.set("STAT_DANGERZONE_URL", cloudUrls.getDangerZoneUrl());
        }
    }

    private static void log(String message) {
        ZLog.i(TAG + ": " + message);
    }

    private void applySiteInsightConfig(ZipsInternal.zEventUpdateCloudUrls cloudUrls) {
        log("\tsetSiteInsightConfig: " + cloudUrls.getSiteInsightEnabled());
        ZipsStatistics.setBooleanStat("STAT_SITEINSIGHT_ENABLED", cloudUrls.getSiteInsightEnabled());
    }

    private static final String TAG = UpdateCloudUrls.class.getSimpleName();
}
