package com.talrator.mysdk.api.analytics.oaid;

/**
 * The Open Anonymous Device Id of the device.
 */
public class OaidInfo {
    private final String oaid;

    public OaidInfo(String oaid) {
        this.oaid = oaid;
    }

    public String getOaid() {
        return oaid;
    }
}
