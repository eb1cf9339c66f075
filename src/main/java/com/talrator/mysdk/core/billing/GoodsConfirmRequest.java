package com.talrator.mysdk.core.billing;

import org.json.JSONObject;

/**
 * Asks the server to confirm that the goods of a receipt were handed out. extraData and
 * vendorParams may be null.
 */
public class GoodsConfirmRequest {
    private final String appId;
    private final String vendor;
    private final String receiptId;
    private final String extraData;
    private final JSONObject vendorParams;

    public GoodsConfirmRequest(String appId, String vendor, String receiptId, String extraData, JSONObject vendorParams) {
        this.appId = appId;
        this.vendor = vendor;
        this.receiptId = receiptId;
        this.extraData = extraData;
        this.vendorParams = vendorParams;
    }

    public String getAppId() {
        return appId;
    }

    public String getVendor() {
        return vendor;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public String getExtraData() {
        return extraData;
    }

    public JSONObject getVendorParams() {
        return vendorParams;
    }
}
