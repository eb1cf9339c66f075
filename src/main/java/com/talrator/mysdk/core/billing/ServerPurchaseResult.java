/*
 * Immutable record of the server's confirmation. The Builder's constructor requires the pay info
 * and its Verification. Player ids, error, status and iap id are optional, each set by a
 * with-method that returns the builder for chaining.
 */
package com.talrator.mysdk.core.billing;

import com.talrator.mysdk.api.billing.PayInfo;
import com.talrator.mysdk.api.security.Verification;

/**
 * The server's signed payment confirmation of a purchase.
 */
public class ServerPurchaseResult {
    /**
     * Typed as PayInfo, so any of the billing subclasses can be stored here.
     */
    private final PayInfo payInfo;
    private final Verification verification;
    private final String playerID;
    private final String talraTorPlayerID;
    private final String error;
    /**
     * An int, so it reads 0 when withStatus was never called; the other optional fields read null.
     */
    private final int status;
    private final String iapId;

    private ServerPurchaseResult(Builder builder) {
        this.payInfo = builder.payInfo;
        this.verification = builder.verification;
        this.playerID = builder.playerID;
        this.talraTorPlayerID = builder.talraTorPlayerID;
        this.error = builder.error;
        this.status = builder.status;
        this.iapId = builder.iapId;
    }

    public PayInfo getPayInfo() {
        return payInfo;
    }

    public Verification getVerification() {
        return verification;
    }

    public String getPlayerID() {
        return playerID;
    }

    public String getTalraTorPlayerID() {
        return talraTorPlayerID;
    }

    public String getError() {
        return error;
    }

    public int getStatus() {
        return status;
    }

    public String getIapId() {
        return iapId;
    }

    /**
     * Setting a value again overwrites the earlier one, and build copies the builder's current
     * values, so one builder can build several results.
     */
    public static class Builder {
        private final PayInfo payInfo;
        private final Verification verification;
        private String playerID;
        private String talraTorPlayerID;
        private String error;
        private int status;
        private String iapId;

        public Builder(PayInfo payInfo, Verification verification) {
            this.payInfo = payInfo;
            this.verification = verification;
        }

        public Builder withPlayerID(String playerID) {
            this.playerID = playerID;
            return this;
        }

        public Builder withTalraTorPlayerID(String talraTorPlayerID) {
            this.talraTorPlayerID = talraTorPlayerID;
            return this;
        }

        public Builder withError(String error) {
            this.error = error;
            return this;
        }

        public Builder withStatus(int status) {
            this.status = status;
            return this;
        }

        public Builder withIapId(String iapId) {
            this.iapId = iapId;
            return this;
        }

        public ServerPurchaseResult build() {
            return new ServerPurchaseResult(this);
        }
    }
}
