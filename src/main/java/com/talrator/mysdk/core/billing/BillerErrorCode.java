/*
 * Biller outcomes with fixed integer codes; getErrCodeInt returns the given code, which here
 * matches each constant's ordinal.
 */
package com.talrator.mysdk.core.billing;

public enum BillerErrorCode {
    BILLER_SUCCESS(0),
    BILLER_CANCEL(1),
    BILLER_FAIL(2),
    BILLER_UNKNOWN(3),
    BILLER_JSON_ERROR(4);

    private final int errCode;

    BillerErrorCode(int errCode) {
        this.errCode = errCode;
    }

    public int getErrCodeInt() {
        return errCode;
    }
}
