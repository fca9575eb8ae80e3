package com.prinevia.zdetection.internal.handler;

import android.content.Context;

import com.prinevia.zips.internal.ZipsInternal;

/**
 * Handles one kind of internal event from the engine.
 */
public interface InternalEventHandler {
    ZipsInternal.zips_event_names getEventName();

    void handle(Context ctx, ZipsInternal.zIPSEvent event, String traceId);
}
