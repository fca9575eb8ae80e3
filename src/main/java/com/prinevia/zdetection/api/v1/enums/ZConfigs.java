package com.prinevia.zdetection.api.v1.enums;

/**
 * Keys of the settings rows in the content provider. Each value is an engine setting.
 */
public enum ZConfigs {
    DETECTION_ENGINE_STATE("detection_engine_state"),
    DETECTION_MODIFIED_FROM("detection_modified_from"),
    LOCAL_EVENT_DETAIL("local_event_detail"),
    LOCAL_EVENT_SEVERITY("local_event_severity"),
    REMOTE_EVENT_SEVERITY("remote_event_severity");

    private final String textKey;

    ZConfigs(String textKey) {
        this.textKey = textKey;
    }

    public String getTextKey() {
        return textKey;
    }
}
