package com.talrator.mysdk.core.net;

import org.json.JSONObject;

/**
 * An event from the backend: {"kind", "request_id", "event_type", "payload"}. toString() renders
 * it back as that JSON, the payload as its own toString() gives it.
 */
public class BackendEvent<T> {
    private final String kind;
    private final String requestId;
    private final String eventType;
    private final T payload;

    public BackendEvent(String kind, String requestId, String eventType, T payload) {
        this.kind = kind;
        this.requestId = requestId;
        this.eventType = eventType;
        this.payload = payload;
    }

    public String getRequestId() {
        return requestId;
    }

    public T getPayload() {
        return payload;
    }

    @Override
    public String toString() {
        return "{\"kind\":" + JSONObject.quote(kind)
                + ",\"request_id\":" + JSONObject.quote(requestId)
                + ",\"event_type\":" + JSONObject.quote(eventType)
                + ",\"payload\":" + payload + "}";
    }
}
