package com.talrator.mysdk.api.analytics.oaid;

/**
 * Error codes of an OAID request, passed as the errCode of the ErrorResponse.
 */
public enum OaidErrorCode {
    /** No OaidSystem is registered with OaidManager. */
    NO_OAID_SYSTEM(1),
    /** The device or its brand is not supported. */
    DEVICE_NOSUPPORT(2),
    /** The manufacturer is not supported by the MSA SDK. */
    MANUFACTURER_NOSUPPORT(3),
    /** The MSA SDK failed to load its config file. */
    CONFIGFILE_ERROR(4),
    /** The certificate is missing or did not pass the check. */
    CERTIFICATE_ERROR(5),
    /** The MSA SDK call failed. */
    SDK_CALL_ERROR(6),
    /** The MSA SDK gave no IdSupplier. */
    IDSUPPLIER_NULL(7),
    /** The MSA SDK gave a null or empty OAID. */
    OAID_NULL_EMPTY(8);

    private final int errCode;

    OaidErrorCode(int errCode) {
        this.errCode = errCode;
    }

    public int getErrCode() {
        return errCode;
    }
}
