package com.talrator.mysdk.core.login;

import com.talrator.mysdk.api.login.LoginStateListener;
import com.talrator.mysdk.api.util.ErrorResponse;
import com.talrator.mysdk.core.util.Callback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A way to log in. Systems that need verification hand LoginService their LoginData; the others
 * supply the player ID themselves.
 */
public interface LoginSystem {
    void doLogin(Callback<LoginData, ErrorResponse> callback);

    /**
     * Reports 0 (logged out), 1 (logged out, restart), 2 (cancelled) or another value (failed).
     */
    void doLogout(LogoutCallback callback);

    LoginData getLoginData();

    String getName();

    boolean needToVerifyLogin();

    void parseVendorParams(JSONObject vendorParams) throws JSONException;

    /**
     * Returns true when the system has started a new login for this server error.
     */
    boolean reloginIfTokenExpired(ErrorResponse response);

    void registerBackgroundLoginStateChangeListener(LoginStateListener loginStateListener);

    void unregisterBackgroundLoginStateChangeListener(LoginStateListener loginStateListener);
}
