package com.talrator.mysdk.core.billing;

import org.json.JSONObject;

/**
 * A purchase the server has prepared: its receipt id, which is the order id from here on, the
 * server's vendor payload and the result the biller launches the payment with.
 */
public class PreparedPayInfo extends InitializedPayInfo {
    private final String receiptId;
    private final JSONObject vendorPayload;
    private final JSONObject result;

    private PreparedPayInfo(Builder builder) {
        super(builder.initializedPayInfo);
        this.receiptId = builder.receiptId;
        this.vendorPayload = builder.vendorPayload;
        this.result = builder.result;
    }

    @Override
    public String getOrderID() {
        return receiptId;
    }

    @Override
    public JSONObject getVendorPayload() {
        return vendorPayload;
    }

    public JSONObject getResult() {
        return result;
    }

    @Override
    public String toString() {
        return super.toString() + "{result=" + result + "}";
    }

    public static class Builder {
        private final InitializedPayInfo initializedPayInfo;
        private final String receiptId;
        private final JSONObject vendorPayload;
        private final JSONObject result;

        public Builder(InitializedPayInfo initializedPayInfo, String receiptId, JSONObject vendorPayload, JSONObject result) {
            this.initializedPayInfo = initializedPayInfo;
            this.receiptId = receiptId;
            this.vendorPayload = vendorPayload;
            this.result = result;
        }

        public PreparedPayInfo build() {
            return new PreparedPayInfo(this);
        }
    }
}
