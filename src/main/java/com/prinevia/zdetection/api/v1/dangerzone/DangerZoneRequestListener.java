package com.prinevia.zdetection.api.v1.dangerzone;

import java.util.List;

/**
 * Receives the answer of a Danger Zone request.
 */
public interface DangerZoneRequestListener {
    enum DZ_REQUEST_TYPE {
        NEAR,
        CURRENT,
        REGION
    }

    void onRequestComplete(DZ_REQUEST_TYPE type, List<DangerZonePoint> points);

    void onRequestError(DZ_REQUEST_TYPE type);
}
