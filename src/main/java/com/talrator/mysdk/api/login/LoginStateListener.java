/*
 * Receives the new LoginState each time the login state changes.
 */
package com.talrator.mysdk.api.login;

public interface LoginStateListener {
    void onLoginStateChanged(LoginState loginState);
}
