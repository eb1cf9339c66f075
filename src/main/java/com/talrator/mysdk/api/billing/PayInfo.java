/*
 * Purchase record created through Builder. The builder's constructor requires the IAPInfo, and the
 * other fields are optional: strings left unset stay null, and createTime stays 0. All fields are
 * final, so a PayInfo does not change after construction. The protected copy constructor lets a
 * subclass start from an existing PayInfo's values.
 */
package com.talrator.mysdk.api.billing;

/**
 * The item of a purchase with the game's own custom id and extra info, the order id and the time
 * the purchase was created (epoch ms).
 */
public class PayInfo {
    private final IAPInfo iapInfo;
    private final String extraInfo;
    private final String customID;
    private final String orderID;
    private final long createTime;

    private PayInfo(Builder builder) {
        this.iapInfo = builder.iapInfo;
        this.extraInfo = builder.extraInfo;
        this.customID = builder.customID;
        this.orderID = builder.orderID;
        this.createTime = builder.createTime;
    }

    /**
     * Copies each field reference, so the copy and the original share the same IAPInfo instance.
     */
    protected PayInfo(PayInfo payInfo) {
        this.iapInfo = payInfo.iapInfo;
        this.extraInfo = payInfo.extraInfo;
        this.customID = payInfo.customID;
        this.orderID = payInfo.orderID;
        this.createTime = payInfo.createTime;
    }

    public IAPInfo getIAPInfo() {
        return iapInfo;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public String getCustomID() {
        return customID;
    }

    public String getOrderID() {
        return orderID;
    }

    public long getCreateTime() {
        return createTime;
    }

    @Override
    public String toString() {
        // Starts with the runtime class's simple name, so a subclass prints its own name. The
        // order ID is read through getOrderID, so a subclass that overrides that getter changes
        // the printed value.
        return getClass().getSimpleName() + "{iapInfo=" + iapInfo + ", customID='" + customID + "', extraInfo='" + extraInfo
                + "', orderID='" + getOrderID() + "', createTime=" + createTime + "}";
    }

    /**
     * Only iapInfo is fixed at construction. Each with method sets one field and returns this for
     * chaining, and build may be called repeatedly, each time capturing the current values.
     */
    public static class Builder {
        private final IAPInfo iapInfo;
        private String extraInfo;
        private String customID;
        private String orderID;
        private long createTime;

        public Builder(IAPInfo iapInfo) {
            this.iapInfo = iapInfo;
        }

        public Builder withExtraInfo(String extraInfo) {
            this.extraInfo = extraInfo;
            return this;
        }

        public Builder withCustomID(String customID) {
            this.customID = customID;
            return this;
        }

        public Builder withOrderID(String orderID) {
            this.orderID = orderID;
            return this;
        }

        /**
         * If this is never called, the built PayInfo has a createTime of 0.
         */
        public Builder withCreateTime(long createTime) {
            this.createTime = createTime;
            return this;
        }

        public PayInfo build() {
            return new PayInfo(this);
        }
    }
}
