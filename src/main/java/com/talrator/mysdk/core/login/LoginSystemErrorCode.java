/*
 * Failure codes for a login system's own step; USER_CANCELLED is 2, the same value as in
 * LoginErrorCode.
 */
package com.talrator.mysdk.core.login;

public enum LoginSystemErrorCode {
    FAILED(1),
    USER_CANCELLED(2),
    AUTHENTICATION_FAILED(3);

    private final int errCode;

    LoginSystemErrorCode(int errCode) {
        this.errCode = errCode;
    }

    public int getErrCode() {
        return errCode;
    }
}
