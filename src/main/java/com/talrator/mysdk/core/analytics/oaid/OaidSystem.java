package com.talrator.mysdk.core.analytics.oaid;

import com.talrator.mysdk.api.analytics.oaid.OaidRequestCallback;

/**
 * A platform's way to get the OAID, registered with OaidManager.
 */
public interface OaidSystem {
    void requestOaidInfo(OaidRequestCallback callback);
}
