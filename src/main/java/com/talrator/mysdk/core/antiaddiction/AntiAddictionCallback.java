/*
 * Receives the outcome of AntiAddictionManager.startAntiAddictionSession, matched by name to the
 * server's result string.
 */
package com.talrator.mysdk.core.antiaddiction;

public interface AntiAddictionCallback {

    enum ResultCode {
        SUCCESS,
        RID_CHECK_REQUIRED,
        TIME_OVER,
        DISALLOWED_TIME,
        GENERAL_ERROR,
        SDK_BUSY
    }

    void onResult(ResultCode result);
}
