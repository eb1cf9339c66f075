/*
 * Keeps a LoginData in memory, replaced on each doLogin, that getLoginData hands out. Login
 * completes on the calling thread with the stored or freshly generated player ID, so the same ID
 * survives restarts until the preference is cleared. A subclass such as DefaultLoginSystem can
 * replace doLogin and reuse the field. The listener and vendor-parameter hooks do nothing here.
 */
package com.talrator.mysdk.core.login;

import android.content.SharedPreferences;

import com.talrator.mysdk.api.login.LoginStateListener;
import com.talrator.mysdk.api.util.ErrorResponse;
import com.talrator.mysdk.core.data.sharedpreferences.PrefProvider;
import com.talrator.mysdk.core.settings.Config;
import com.talrator.mysdk.core.util.Callback;

import java.util.UUID;

import org.json.JSONObject;

/**
 * Login without an account or server: the player ID is the stored LOCAL_PLAYER_ID, a new UUID
 * when none is stored. Logout always reports 0.
 */
public class LocalLoginSystem implements LoginSystem {
    public static final String name = "local";

    /**
     * Before the first login, getLoginData returns this empty build.
     */
    protected LoginData loginData = new LoginData.Builder().build();

    @Override
    public void doLogin(Callback<LoginData, ErrorResponse> callback) {
        SharedPreferences prefs = PrefProvider.INSTANCE.getPrefs();
        String playerId = prefs.getString(Config.LOCAL_PLAYER_ID.key(), null);
        if (playerId == null) {
            playerId = UUID.randomUUID().toString();
            // apply() updates the in-memory preferences at once, so a second login in the same
            // process reuses this ID even before the disk write finishes.
            prefs.edit().putString(Config.LOCAL_PLAYER_ID.key(), playerId).apply();
        }
        loginData = new LoginData.Builder().withVendorName(name).withPlayerId(playerId).build();
        callback.onResponse(loginData);
    }

    @Override
    public void doLogout(LogoutCallback callback) {
        callback.onResponse(0);
    }

    @Override
    public LoginData getLoginData() {
        return loginData;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean needToVerifyLogin() {
        return false;
    }

    @Override
    public void parseVendorParams(JSONObject vendorParams) {
    }

    @Override
    public boolean reloginIfTokenExpired(ErrorResponse response) {
        return false;
    }

    @Override
    public void registerBackgroundLoginStateChangeListener(LoginStateListener loginStateListener) {
    }

    @Override
    public void unregisterBackgroundLoginStateChangeListener(LoginStateListener loginStateListener) {
    }
}
