package com.prinevia.zdetection.service;

/**
 * Work to run once the detection service is bound.
 */
public interface ZcloudRunnable {
    void runOnBind(ZcloudRunnerService service);
}
