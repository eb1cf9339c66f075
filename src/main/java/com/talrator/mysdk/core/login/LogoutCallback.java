/*
 * Receives the logout status code listed on LoginSystem.doLogout.
 */
package com.talrator.mysdk.core.login;

public interface LogoutCallback {
    void onResponse(int statusCode);
}
