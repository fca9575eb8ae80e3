package com.prinevia.zdetection.api.v1.enums;

/**
 * State of the native detection engine.
 */
public enum ZEngineState {
    NOT_DETECTING, DETECTING
}
