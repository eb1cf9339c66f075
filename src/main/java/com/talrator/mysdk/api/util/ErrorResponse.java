/*
 * Carries an error code and message. toString gives "ErrorResponse{errCode=..., errMsg=...}",
 * which AntiAddictionManager passes on as the error text of failed requests.
 */
package com.talrator.mysdk.api.util;

public class ErrorResponse {
    private final int errCode;
    private final String errMsg;

    public ErrorResponse(int errCode, String errMsg) {
        this.errCode = errCode;
        this.errMsg = errMsg;
    }

    public int getErrCode() {
        return errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    @Override
    public String toString() {
        return "ErrorResponse{errCode=" + errCode + ", errMsg=" + errMsg + "}";
    }
}
