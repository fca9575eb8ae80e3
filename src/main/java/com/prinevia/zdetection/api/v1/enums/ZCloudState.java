package com.prinevia.zdetection.api.v1.enums;

/**
 * Connection state with the cloud console.
 */
public enum ZCloudState {
    NOT_RUNNING, AUTHENTICATING, RUNNING
}
