/*
 * Routes each engine event to the one handler stored for its name in an EnumMap, which the
 * constructor fills and which is only read afterwards. Every dispatched event gets a fresh random
 * trace id that the handler puts in its log lines. The threat handler checks the threat type,
 * builds a forensic JSON object from the event's fields and passes it to the static logThreat.
 * logThreat inserts a threat row through the content resolver, reads that row back with Cupboard
 * and passes it on to ZDetectionInternal; the package scanner calls logThreat as well.
 */
package com.prinevia.zdetection.internal;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.db.contentprovider.ZDetectionProvider;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.internal.handler.InternalEventHandler;
import com.prinevia.zdetection.internal.internalevent.UpdateCloudUrls;
import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zips.zcloud.ZipsZcloud;

import org.json.JSONObject;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;

/**
 * Dispatches each internal event from the engine to the handler registered for its name. Events
 * with no name or no handler are logged and dropped.
 */
public class EventInterpreter {
    /**
     * Keyed by the event name each handler reports, so registering a second handler for the same
     * name replaces the first.
     */
    private final Map<ZipsInternal.zips_event_names, InternalEventHandler> handlers = new EnumMap<>(ZipsInternal.zips_event_names.class);

    public EventInterpreter() {
        register(new UpdateCloudUrls());
        register(new ThreatDetected());
    }

    private void register(InternalEventHandler handler) {
        handlers.put(handler.getEventName(), handler);
    }

    public void handleEvent(Context context, ZipsInternal.zips_event_names name, ZipsInternal.zIPSEvent event) {
        // A null name and a name with no registered handler both end in the warning below, and
        // nothing is handled.
        InternalEventHandler handler = name == null ? null : handlers.get(name);
        if (handler == null) {
            ZLog.w("EventInterpreter: no handler", "event", name);
            return;
        }
        // A new id per dispatch, so the log lines of one handle call can be matched to this
        // dispatch line.
        String traceId = UUID.randomUUID().toString();
        ZLog.i("EventInterpreter: handling", "event", name, "trace", traceId);
        handler.handle(context, event, traceId);
    }

    /**
     * Logs a threat through the threat provider, reads it back from the URI the insert returns and
     * passes it to the threat callbacks.
     */
    public static void logThreat(Context context, int type, JSONObject forensic) {
        // The row gets a random UUID, the threat type id as its internal id, the current time in
        // milliseconds and the forensic object as a JSON string.
        ContentValues values = new ContentValues();
        values.put("threatUUID", UUID.randomUUID().toString());
        values.put("threatInternalId", type);
        values.put("threatTime", System.currentTimeMillis());
        values.put("threatForensicJSON", forensic.toString());
        // The insert returns the URI of the new row, and the row is read back from that URI so the
        // callbacks get a Threat built from what was stored.
        Uri uri = context.getContentResolver().insert(ZDetectionProvider.getContentUriThreats(context), values);
        Threat threat = cupboard().withContext(context).get(uri, Threat.class);
        // Only a threat that could be read back is passed on.
        if (threat != null) {
            ZDetectionInternal.notifyNewThreat(uri, threat);
        }
    }

    /**
     * A threat the engine detected: logged through the threat provider, read back from it and
     * passed to the threat callbacks. A threat without a type this SDK knows is dropped.
     */
    private static class ThreatDetected implements InternalEventHandler {
        @Override
        public ZipsInternal.zips_event_names getEventName() {
            return ZipsInternal.zips_event_names.EVENT_THREAT_DETECTED;
        }

        @Override
        public void handle(Context context, ZipsInternal.zIPSEvent event, String traceId) {
            ZipsZcloud.zEventThreatDetected detected = event.getThreatDetected();
            // A missing type, or a number ThreatType does not map to a type, drops the event
            // before any JSON is built.
            if (!detected.hasType() || ThreatType.getThreatType(detected.getType().getNumber()) == null) {
                ZLog.w("EventInterpreter: threat of unknown type dropped", "trace", traceId);
                return;
            }
            try {
                // Every logged threat carries DetectedLocally set to the string "true".
                JSONObject forensic = new JSONObject().put("DetectedLocally", "true");
                // Each of the five fields is added only when non-empty; for example, an event
                // whose gateway IP is "" gives a forensic object with no GatewayIp key.
                putIfSet(forensic, "AttackerIp", detected.getIp());
                putIfSet(forensic, "AttackerMac", detected.getMac());
                putIfSet(forensic, "GatewayIp", detected.getGatewayIp());
                putIfSet(forensic, "GatewayMac", detected.getGatewayMac());
                putIfSet(forensic, "DangerZoneNearbyNetworks", detected.getDangerzoneNearbyWifi());

                // Any exception from building the JSON or from logging is caught below and logged
                // with the trace id, so it never reaches handleEvent.
                logThreat(context, detected.getType().getNumber(), forensic);
            } catch (Exception e) {
                ZLog.errorException("EventInterpreter: threat not logged, trace " + traceId, e);
            }
        }

        /**
         * An empty value is taken to mean the field is not set.
         */
        private static void putIfSet(JSONObject json, String key, String value) throws Exception {
            if (!value.isEmpty()) {
                json.put(key, value);
            }
        }
    }
}
