package com.talrator.mysdk.core.login;

import com.talrator.mysdk.api.util.ErrorResponse;
import com.talrator.mysdk.core.data.sharedpreferences.PrefProvider;
import com.talrator.mysdk.core.settings.Config;
import com.talrator.mysdk.core.util.Callback;

import org.json.JSONObject;

/**
 * The login used when no login system is registered: the server verifies the installation ID and
 * gives the player ID. Logout always reports 0.
 */
public class DefaultLoginSystem extends LocalLoginSystem {
    public static final String name = "default";

    @Override
    public void doLogin(Callback<LoginData, ErrorResponse> callback) {
        String installationId = PrefProvider.INSTANCE.getPrefs().getString(Config.INSTALLATION_ID.key(), Config.INSTALLATION_ID.defValue() + "");
        loginData = new LoginData.Builder()
                .withVendorName(name)
                .withAuthToken(installationId)
                .withVendorPayloadJson(new JSONObject())
                .build();
        callback.onResponse(loginData);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean needToVerifyLogin() {
        return true;
    }
}
