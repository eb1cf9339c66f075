/*
 * Pairs a receipt ID and the game's custom ID with the server's signed Verification. Instances are
 * made only through Builder, and every field is final, so a result is read-only once built. Each
 * setter on Builder fills one field and returns the builder. build passes the builder to the
 * private constructor, which copies the three values. A field that was never set stays null,
 * because build checks nothing.
 */
package com.talrator.mysdk.api.billing;

import com.talrator.mysdk.api.security.Verification;

/**
 * The server's confirmation that the goods of a paid receipt were handed out, with its signed
 * verification data.
 */
public class GoodsConfirmResult {
    private final String receiptId;
    private final String cpCustomId;
    private final Verification verification;

    private GoodsConfirmResult(Builder builder) {
        this.receiptId = builder.receiptId;
        this.cpCustomId = builder.cpCustomId;
        this.verification = builder.verification;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public String getCpCustomId() {
        return cpCustomId;
    }

    public Verification getVerification() {
        return verification;
    }

    /**
     * Mutable collector of the three values. Calling build again produces another result holding
     * whatever the fields contain at that moment.
     */
    public static class Builder {
        private String receiptId;
        private String cpCustomId;
        private Verification verification;

        public Builder withReceiptId(String receiptId) {
            this.receiptId = receiptId;
            return this;
        }

        public Builder withCpCustomId(String cpCustomId) {
            this.cpCustomId = cpCustomId;
            return this;
        }

        public Builder withVerification(Verification verification) {
            this.verification = verification;
            return this;
        }

        public GoodsConfirmResult build() {
            return new GoodsConfirmResult(this);
        }
    }
}
