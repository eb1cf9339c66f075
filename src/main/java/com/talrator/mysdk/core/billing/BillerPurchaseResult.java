/*
 * Immutable result built through its Builder: the builder's constructor requires the prepared
 * purchase and the error code. The message is optional and stays null unless withMessage is
 * called.
 */
package com.talrator.mysdk.core.billing;

/**
 * The outcome of a biller's payment for a prepared purchase, with the vendor's message.
 */
public class BillerPurchaseResult {
    private final PreparedPayInfo payInfo;
    private final BillerErrorCode errorCode;
    private final String message;

    private BillerPurchaseResult(Builder builder) {
        this.payInfo = builder.payInfo;
        this.errorCode = builder.errorCode;
        this.message = builder.message;
    }

    public PreparedPayInfo getPayInfo() {
        return payInfo;
    }

    public BillerErrorCode getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public static class Builder {
        private final PreparedPayInfo payInfo;
        private final BillerErrorCode errorCode;
        private String message;

        public Builder(PreparedPayInfo payInfo, BillerErrorCode errorCode) {
            this.payInfo = payInfo;
            this.errorCode = errorCode;
        }

        /**
         * Returns the builder so calls chain, for example new Builder(info,
         * BillerErrorCode.BILLER_CANCEL).withMessage(msg).build().
         */
        public Builder withMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * Each build makes a new result from the builder's current values.
         */
        public BillerPurchaseResult build() {
            return new BillerPurchaseResult(this);
        }
    }
}
