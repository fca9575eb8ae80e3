package com.prinevia.zdetection.api.v1.siteinsight;

/**
 * Receives the verdict of a URL scan.
 */
public interface UrlScanResultIF {
    void onUrlScanResult(String url, boolean malicious);

    void onUrlScanError(String url, Exception e);
}
