package com.prinevia.zdetection.api.v1;

import android.net.Uri;

/**
 * Receives the threats that pass the filter it was registered with.
 */
public interface ThreatCallback {
    void onThreat(Uri uri, Threat threat);
}
