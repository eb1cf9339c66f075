package com.talrator.mysdk.api.security;

/**
 * Data signed by the server: the Base64 payload as sent, its signature and the ID of the key
 * that signed it.
 */
public class Verification {
    private final String kid;
    private final String payload;
    private final String signature;

    public Verification(String kid, String payload, String signature) {
        this.kid = kid;
        this.payload = payload;
        this.signature = signature;
    }

    public String getKid() {
        return kid;
    }

    public String getPayload() {
        return payload;
    }

    public String getSignature() {
        return signature;
    }
}
