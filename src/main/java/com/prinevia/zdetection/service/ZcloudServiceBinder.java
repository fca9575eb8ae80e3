package com.prinevia.zdetection.service;

import android.os.Binder;

/**
 * Local binder of the detection service: gives bound clients the service itself.
 */
public class ZcloudServiceBinder extends Binder {
    private final ZcloudRunnerService service;

    public ZcloudServiceBinder(ZcloudRunnerService service) {
        this.service = service;
    }

    public ZcloudRunnerService getService() {
        return service;
    }
}
