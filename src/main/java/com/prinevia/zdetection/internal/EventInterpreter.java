package com.prinevia.zdetection.internal;

import android.content.Context;

import com.prinevia.zdetection.internal.handler.InternalEventHandler;
import com.prinevia.zdetection.internal.internalevent.UpdateCloudUrls;
import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zips.internal.ZipsInternal;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

/**
 * Dispatches each internal event from the engine to the handler registered for its name. Events
 * with no name or no handler are logged and dropped.
 */
public class EventInterpreter {
    private final Map<ZipsInternal.zips_event_names, InternalEventHandler> handlers = new EnumMap<>(ZipsInternal.zips_event_names.class);

    public EventInterpreter() {
        register(new UpdateCloudUrls());
    }

    private void register(InternalEventHandler handler) {
        handlers.put(handler.getEventName(), handler);
    }

    public void handleEvent(Context context, ZipsInternal.zips_event_names name, ZipsInternal.zIPSEvent event) {
        InternalEventHandler handler = name == null ? null : handlers.get(name);
        if (handler == null) {
            ZLog.w("EventInterpreter: no handler", "event", name);
            return;
        }
        String traceId = UUID.randomUUID().toString();
        ZLog.i("EventInterpreter: handling", "event", name, "trace", traceId);
        handler.handle2(context, event, traceId);
    }
}
