package com.talrator.mysdk.core.net;

import org.json.JSONObject;

/**
 * The payload of an error event. As on the wire, toString() keeps detail as a JSON string:
 * {"detail":"{\"errors\":...}"}.
 */
public class ErrorEventPayload {
    private final JSONObject detail;

    public ErrorEventPayload(JSONObject detail) {
        this.detail = detail;
    }

    @Override
    public String toString() {
        return "{\"detail\":" + JSONObject.quote(String.valueOf(detail)) + "}";
    }
}
