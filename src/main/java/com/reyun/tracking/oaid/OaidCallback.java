package com.reyun.tracking.oaid;

/**
 * Receives the one result of an OaidHelper request: the OAID and true, or "unknown" and false.
 */
public interface OaidCallback {
    void onOaidResult(String oaid, boolean supported);
}
