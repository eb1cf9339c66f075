/*
 * Snapshot of a login, made only through Builder. The builder's constructor requires the
 * LoginState. The player ID, the server Verification and the vendor name are optional, and any
 * left unset stays null. Every field is final, so a LoginInfo never changes once built.
 */
package com.talrator.mysdk.api.login;

import com.talrator.mysdk.api.security.Verification;

/**
 * The login state with the player ID, the server's verification and the vendor name of the
 * login that produced it.
 */
public class LoginInfo {
    private final LoginState loginState;
    private final String playerID;
    private final Verification verification;
    private final String vendorName;

    private LoginInfo(Builder builder) {
        loginState = builder.loginState;
        playerID = builder.playerID;
        verification = builder.verification;
        vendorName = builder.vendorName;
    }

    public LoginState getLoginState() {
        return loginState;
    }

    public String getPlayerID() {
        return playerID;
    }

    public Verification getVerification() {
        return verification;
    }

    public String getVendorName() {
        return vendorName;
    }

    /**
     * Each with method sets one field and returns this for chaining. build may be called more than
     * once, and each call captures the builder's values at that moment.
     */
    public static class Builder {
        private final LoginState loginState;
        private String playerID;
        private Verification verification;
        private String vendorName;

        public Builder(LoginState loginState) {
            this.loginState = loginState;
        }

        public Builder withPlayerID(String playerID) {
            this.playerID = playerID;
            return this;
        }

        public Builder withVerification(Verification verification) {
            this.verification = verification;
            return this;
        }

        public Builder withVendorName(String vendorName) {
            this.vendorName = vendorName;
            return this;
        }

        public LoginInfo build() {
            return new LoginInfo(this);
        }
    }
}
