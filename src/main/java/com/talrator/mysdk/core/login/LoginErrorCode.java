/*
 * Login failure kinds with the integer codes put into ErrorResponse; LoginService uses
 * SDK_NOT_INIT, LOGIN_JSON_ERROR and SERVER_ERROR.
 */
package com.talrator.mysdk.core.login;

public enum LoginErrorCode {
    USER_CANCELLED(2),
    TALRATOR_PLAYERID(100),
    LOGIN_JSON_ERROR(101),
    SDK_NOT_INIT(102),
    NETWORK_ERROR(103),
    SERVER_ERROR(104);

    private final int errCode;

    LoginErrorCode(int errCode) {
        this.errCode = errCode;
    }

    public int getErrCode() {
        return errCode;
    }
}
