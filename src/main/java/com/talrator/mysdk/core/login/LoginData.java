/*
 * Immutable record of one login's outcome, filled through the nested Builder and read back through
 * plain getters. Builder setters return the same Builder so calls chain, and build() copies the
 * four current values into a new LoginData; any value never set stays null. LoginService reads the
 * vendor name, token and payload from it to build its verify request.
 */
package com.talrator.mysdk.core.login;

import org.json.JSONObject;

/**
 * What a login system hands over after its login: the vendor name, the vendor's auth token and
 * payload for the server check, or the player ID when no check is needed.
 */
public class LoginData {
    private final String vendorName;
    private final String authToken;
    private final JSONObject vendorPayloadJson;
    private final String playerId;

    /**
     * Copies the builder's references once, so later builder calls do not change this instance;
     * the JSONObject itself is shared, not copied.
     */
    private LoginData(Builder builder) {
        vendorName = builder.vendorName;
        authToken = builder.authToken;
        vendorPayloadJson = builder.vendorPayloadJson;
        playerId = builder.playerId;
    }

    public String getVendorName() {
        return vendorName;
    }

    public String getAuthToken() {
        return authToken;
    }

    public JSONObject getVendorPayloadJson() {
        return vendorPayloadJson;
    }

    public String getPlayerId() {
        return playerId;
    }

    public static class Builder {
        private String vendorName;
        private String authToken;
        private JSONObject vendorPayloadJson;
        private String playerId;

        public Builder withVendorName(String vendorName) {
            this.vendorName = vendorName;
            return this;
        }

        public Builder withAuthToken(String authToken) {
            this.authToken = authToken;
            return this;
        }

        public Builder withVendorPayloadJson(JSONObject vendorPayloadJson) {
            this.vendorPayloadJson = vendorPayloadJson;
            return this;
        }

        public Builder withPlayerId(String playerId) {
            this.playerId = playerId;
            return this;
        }

        /**
         * May be called more than once; each call gives a separate LoginData holding the values
         * set so far.
         */
        public LoginData build() {
            return new LoginData(this);
        }
    }
}
