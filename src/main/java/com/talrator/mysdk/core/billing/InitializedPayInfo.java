/*
 * Extends InitialPayInfo with the biller's name and its vendor payload, built through a Builder
 * that wraps the InitialPayInfo being initialized. The protected copy constructor lets subclasses
 * carry every field forward.
 */
package com.talrator.mysdk.core.billing;

import org.json.JSONObject;

/**
 * A purchase after its biller's initialize: the biller's name and the vendor payload for the
 * server.
 */
public class InitializedPayInfo extends InitialPayInfo {
    private final String billerName;
    private final JSONObject vendorPayload;

    private InitializedPayInfo(Builder builder) {
        // Copies the pay info, request id and both player ids from the wrapped InitialPayInfo.
        super(builder.payInfo);
        this.billerName = builder.billerName;
        this.vendorPayload = builder.vendorPayload;
    }

    protected InitializedPayInfo(InitializedPayInfo payInfo) {
        super(payInfo);
        this.billerName = payInfo.billerName;
        this.vendorPayload = payInfo.vendorPayload;
    }

    public String getBillerName() {
        return billerName;
    }

    public JSONObject getVendorPayload() {
        return vendorPayload;
    }

    public static class Builder {
        private final String billerName;
        private final InitialPayInfo payInfo;
        /**
         * Not final because it is optional: it stays null unless withVendorPayload is called.
         */
        private JSONObject vendorPayload;

        public Builder(String billerName, InitialPayInfo payInfo) {
            this.billerName = billerName;
            this.payInfo = payInfo;
        }

        public Builder withVendorPayload(JSONObject vendorPayload) {
            this.vendorPayload = vendorPayload;
            return this;
        }

        public InitializedPayInfo build() {
            return new InitializedPayInfo(this);
        }
    }
}
