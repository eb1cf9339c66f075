/*
 * Immutable holder of one purchase's biller, receipt id, error code, message and payment details,
 * all set in the constructor and read back through getters.
 */
package com.talrator.mysdk.core.billing;

import org.json.JSONObject;

/**
 * A purchase result to report to the server on events/payment/<biller>. message and
 * paymentDetails may be null.
 */
public class OpenPurchaseResult {
    private final String biller;
    private final String receiptId;
    private final BillerErrorCode errorCode;
    private final String message;
    private final JSONObject paymentDetails;

    /**
     * Nothing is checked here; null values are stored as given.
     */
    public OpenPurchaseResult(String biller, String receiptId, BillerErrorCode errorCode, String message, JSONObject paymentDetails) {
        this.biller = biller;
        this.receiptId = receiptId;
        this.errorCode = errorCode;
        this.message = message;
        this.paymentDetails = paymentDetails;
    }

    public String getBiller() {
        return biller;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public BillerErrorCode getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public JSONObject getPaymentDetails() {
        return paymentDetails;
    }
}
