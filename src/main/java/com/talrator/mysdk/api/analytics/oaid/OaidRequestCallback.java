package com.talrator.mysdk.api.analytics.oaid;

import com.talrator.mysdk.api.util.ErrorResponse;

/**
 * Receives the result of an OAID request, on the thread that delivers it.
 */
public interface OaidRequestCallback {
    void onOaidRequestComplete(OaidInfo oaidInfo);

    /** errorResponse's errCode is an OaidErrorCode's getErrCode(). */
    void onOaidRequestError(ErrorResponse errorResponse);
}
