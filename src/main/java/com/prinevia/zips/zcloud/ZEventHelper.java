package com.prinevia.zips.zcloud;

import com.google.protobuf.InvalidProtocolBufferException;
import com.prinevia.zcloud.proto.ZCloudProto;
import com.prinevia.zips.internal.ZipsInternal;

/**
 * Parses an event from the native engine and gives its internal event name and payload.
 */
public final class ZEventHelper {
    private final ZCloudProto.ZCloudEvent event;

    private ZEventHelper(ZCloudProto.ZCloudEvent event) {
        this.event = event;
    }

    public static ZEventHelper getEventHelper(byte[] data) throws InvalidProtocolBufferException {
        return new ZEventHelper(ZCloudProto.ZCloudEvent.parseFrom(data));
    }

    /**
     * The internal event name of the header, or null when the event is not an internal one.
     */
    public ZipsInternal.zips_event_names getZipsInternalEventName() {
        return event.getHeader().hasZipsInternalEventName() ? event.getHeader().getZipsInternalEventName() : null;
    }

    /**
     * The internal event payload.
     */
    public ZipsInternal.zIPSEvent getZipsInternalEvent() {
        return event.getZipsInternalEvent();
    }

    public static byte[] toByteArray(ZCloudProto.ZCloudEvent event) {
        return event.toByteArray();
    }
}
