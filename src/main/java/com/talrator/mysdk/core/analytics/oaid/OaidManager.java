/*
 * Singleton that routes OAID requests to the registered OaidSystem; a later registration replaces
 * the earlier one. When no system is set, it answers NO_OAID_SYSTEM itself on the caller's thread.
 * checkDeviceBrandSupport matches a brand case-insensitively against a fixed list.
 */
package com.talrator.mysdk.core.analytics.oaid;

import com.talrator.mysdk.api.analytics.oaid.OaidErrorCode;
import com.talrator.mysdk.api.analytics.oaid.OaidRequestCallback;
import com.talrator.mysdk.api.util.ErrorResponse;
import com.talrator.mysdk.core.log.Logger;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Holds the registered OaidSystem (the last one registered) and passes OAID requests to it.
 */
public enum OaidManager {
    INSTANCE;

    private static final Logger logger = Logger.getLogger(OaidManager.class);
    /** The device makers the MSA SDK serves, lower case. */
    private static final List<String> SUPPORTED_BRANDS = Arrays.asList("huawei", "honor", "xiaomi", "redmi",
            "oppo", "oneplus", "realme", "vivo", "samsung", "meizu", "lenovo", "motorola", "zte", "nubia", "asus");

    private OaidSystem oaidSystem;

    public void registerOaidSystem(OaidSystem system) {
        oaidSystem = system;
    }

    public void requestOaid(OaidRequestCallback callback) {
        // Copies the field to a local, so the null check and the call see the same system.
        OaidSystem system = oaidSystem;
        if (system == null) {
            logger.w("MySDK_Analytics", "requestOaid: no OAID system registered");
            callback.onOaidRequestError(new ErrorResponse(OaidErrorCode.NO_OAID_SYSTEM.getErrCode(), "No OAID system registered"));
            return;
        }
        system.requestOaidInfo(callback);
    }

    public boolean checkDeviceBrandSupport(String brand) {
        // Lower-cases with Locale.ROOT so that a device locale such as Turkish cannot change the
        // letters. For example, "Xiaomi" becomes "xiaomi" and matches. A null brand throws.
        return SUPPORTED_BRANDS.contains(brand.toLowerCase(Locale.ROOT));
    }
}
