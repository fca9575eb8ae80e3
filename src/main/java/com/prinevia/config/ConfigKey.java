package com.prinevia.config;

/**
 * Feature switches read from the host app's zdetection configuration.
 */
public enum ConfigKey {
    DETECTION_ONLY_AFTER_LOGIN("detection_only_after_login");

    private final String jsonKey;

    ConfigKey(String jsonKey) {
        this.jsonKey = jsonKey;
    }

    public String getJsonKey() {
        return jsonKey;
    }
}
