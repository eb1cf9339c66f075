package com.talrator.mysdk.api;

import com.talrator.mysdk.api.analytics.oaid.OaidRequestCallback;
import com.talrator.mysdk.core.analytics.oaid.OaidManager;

public final class Oaid {

    private Oaid() {
    }

    /**
     * Call this method to request Open Anonymous Device Id from the platform
     *
     * @param oaidRequestCallback to receive the result of OAID request
     */
    public static void requestOaid(final OaidRequestCallback oaidRequestCallback) {
        // The callback is passed through as is, not re-posted to the main activity like callbacks
        // elsewhere in this API.
        OaidManager.INSTANCE.requestOaid(oaidRequestCallback);
    }
}
