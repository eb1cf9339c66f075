/*
 * The states that a login or logout attempt can end in, as passed to LoginStateListener.
 */
package com.talrator.mysdk.api.login;

public enum LoginState {
    LOGGED_OUT,
    LOGGED_IN,
    LOGIN_FAILED,
    LOGIN_CANCELED,
    LOGOUT_FAILED,
    LOGOUT_RESTART,
    LOGOUT_CANCELED
}
