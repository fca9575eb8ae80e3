package com.prinevia.zdetection.api.v1.enums;

/**
 * Last error of the login or the engine.
 */
public enum ZErrorState {
    NO_ERROR, RESET_PASSWORD, LOGIN_CANCELLED, CONNECTION_ERROR, AUTH_FAILED, LICENSE_EXPIRED
}
