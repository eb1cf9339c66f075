/*
 * Immutable holder for the verify reply, built by LoginService from the reply payload: a player ID
 * string, which is empty when the payload lacks it because optString is used, the verification
 * triple, and the vendor_params object.
 */
package com.talrator.mysdk.core.login;

import com.talrator.mysdk.api.security.Verification;

import org.json.JSONObject;

/**
 * The server's answer to a login check.
 */
public class ServerLoginResult {
    private final String talraTorPlayerID;
    private final Verification verification;
    private final JSONObject vendorParam;

    public ServerLoginResult(String talraTorPlayerID, Verification verification, JSONObject vendorParam) {
        this.talraTorPlayerID = talraTorPlayerID;
        this.verification = verification;
        this.vendorParam = vendorParam;
    }

    public String getTalraTorPlayerID() {
        return talraTorPlayerID;
    }

    public Verification getVerification() {
        return verification;
    }

    public JSONObject getVendorParam() {
        return vendorParam;
    }
}
