package com.prinevia.zdetection.api.v1;

/**
 * Receives every change of the cloud, engine or error state.
 */
public interface DetectionStateCallback {
    void onStateChanged(DetectionState oldState, DetectionState newState);
}
