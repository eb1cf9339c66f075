/*
 * Immutable holder of a success flag, a receipt ID and two JSON objects, vendor payload and
 * result. The JSON objects are kept by reference, so changes a caller makes to them show through
 * the getters.
 */
package com.talrator.mysdk.core.net;

import org.json.JSONObject;

/**
 * The payload of a payment initialisation response event.
 */
public class ResponseEventPayload {
    private final boolean success;
    private final String receiptId;
    private final JSONObject vendorPayload;
    private final JSONObject result;

    public ResponseEventPayload(boolean success, String receiptId, JSONObject vendorPayload, JSONObject result) {
        this.success = success;
        this.receiptId = receiptId;
        this.vendorPayload = vendorPayload;
        this.result = result;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public JSONObject getVendorPayload() {
        return vendorPayload;
    }

    public JSONObject getResult() {
        return result;
    }
}
