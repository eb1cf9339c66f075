/*
 * Billing service failures with fixed integer codes from 0 to 6; getErrCodeInt returns the code
 * given to each constant.
 */
package com.talrator.mysdk.core.billing;

public enum BillingServiceErrorCode {
    SERVICE_NOT_INITIALIZED(0),
    SERVER_ERROR_RESPONSE(1),
    PAYMENT_INIT_UNSUCCESSFUL(2),
    JSON_ERROR(3),
    PAYMENT_RESULT_REPORT_FAILURE(4),
    MQTT_SERVICE_ERROR(5),
    UNKNOWN_ORDER(6);

    private final int errCode;

    BillingServiceErrorCode(int errCode) {
        this.errCode = errCode;
    }

    public int getErrCodeInt() {
        return errCode;
    }
}
