/*
 * Translates one ZConfig row into the matching field of a zEventSendApplicationSettings builder.
 * applyConfig finds the ZConfigs constant whose text key equals the row's key. It converts the
 * row's integer into that field's protobuf enum with forNumber, and lets check reject numbers the
 * enum does not define. A row with any other key, including a null key, leaves the builder
 * untouched.
 */
package com.prinevia.zdetection.core;

import com.prinevia.zdetection.api.v1.enums.ZConfigs;
import com.prinevia.zdetection.db.model.ZConfig;
import com.prinevia.zips.zcloud.ZipsZcloud.zEventSendApplicationSettings;

/**
 * Copies one settings row of the content provider into the settings message for the engine.
 */
public final class SettingsBuilderMapper {
    private SettingsBuilderMapper() {
    }

    /**
     * A row whose key is no ZConfigs key is skipped. A value with no meaning for its key throws
     * IllegalArgumentException.
     */
    public static void applyConfig(zEventSendApplicationSettings.Builder builder, ZConfig config) {
        // A null value is mapped as 0. For example, ("local_event_detail", null) sets event_detail
        // number 0, if that number exists. The error message still shows the original null.
        int value = config.value == null ? 0 : config.value;
        // The five text keys are distinct, so at most one constant matches and at most one field
        // is set.
        for (ZConfigs key : ZConfigs.values()) {
            if (!key.getTextKey().equals(config.key)) {
                continue;
            }
            switch (key) {
                case DETECTION_ENGINE_STATE:
                    builder.setDetectionEngineState(check(zEventSendApplicationSettings.engine_state.forNumber(value), config));
                    break;
                case DETECTION_MODIFIED_FROM:
                    builder.setDetectionModifiedFrom(check(zEventSendApplicationSettings.engine_modification_source.forNumber(value), config));
                    break;
                case LOCAL_EVENT_DETAIL:
                    builder.setLocalEventDetail(check(zEventSendApplicationSettings.event_detail.forNumber(value), config));
                    break;
                case LOCAL_EVENT_SEVERITY:
                    // Local and remote severity share the event_severity enum, so the same numbers
                    // are valid for both.
                    builder.setLocalEventSeverity(check(zEventSendApplicationSettings.event_severity.forNumber(value), config));
                    break;
                case REMOTE_EVENT_SEVERITY:
                    builder.setRemoteEventSeverity(check(zEventSendApplicationSettings.event_severity.forNumber(value), config));
                    break;
            }
        }
    }

    /**
     * Generic so that each of the different enum types can pass through it unchanged. Only null,
     * meaning the number was unknown, throws.
     */
    private static <T> T check(T value, ZConfig config) {
        if (value == null) {
            throw new IllegalArgumentException("Invalid value " + config.value + " for setting " + config.key);
        }
        return value;
    }
}
