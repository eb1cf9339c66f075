// Part of the stand-in for the game's server (see BackendStandIn), which is not rebuilt: the
// login/v1/verify rules. Aurora login tokens and WeChat codes are single-use; "default" logins must
// present the installation ID they are sent from. The stand-in has no vendor to ask, so a
// vendor's user is the installation that sent the token, and the player ID is a hash of vendor
// and installation ID.
package com.talrator.backend;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class LoginRules {

    private LoginRules() {
    }

    static void register(final BackendStandIn b) {
        final Set<String> usedTokens = Collections.synchronizedSet(new HashSet<String>());
        b.on("login/v1/verify", new BackendStandIn.Handler() {
            @Override
            public void handle(BackendStandIn.Request request) throws Exception {
                String vendor = request.body.optString("vendor");
                String token = request.body.optString("auth_token");
                String installation = request.body.optString("installation_long");
                if ("aurora".equals(vendor) || "wechat3".equals(vendor)) {
                    if (token.isEmpty() || !usedTokens.add(vendor + ":" + token)) {
                        request.error("aurora".equals(vendor)
                                ? "login token invalid or expired: {\"code\":9003,\"message\":\"token used\"}"
                                : "wechat code rejected: {\"code\":40163,\"message\":\"code been used\"}");
                        return;
                    }
                } else if (!"default".equals(vendor)) {
                    request.error("unknown vendor: " + vendor);
                    return;
                } else if (installation.isEmpty() || !installation.equals(token)) {
                    request.error("installation id not verified");
                    return;
                }
                String playerId = UUID.nameUUIDFromBytes((vendor + ":" + installation).getBytes(StandardCharsets.UTF_8)).toString();
                JSONObject content = new JSONObject()
                        .put("talrator_player_id", playerId)
                        .put("vendor", vendor)
                        .put("issued_at", b.clock().millis());
                request.reply("login-verified", new JSONObject()
                        .put("talrator_player_id", playerId)
                        .put("verification", verification(b, content))
                        .put("vendor_params", new JSONObject()));
            }
        });
    }

    /**
     * {kid, payload, signature}: payload is the Base64 JSON text, signature the Base64
     * HMAC-SHA256 of that Base64 text under the stand-in's key, kid the key's name.
     */
    static JSONObject verification(BackendStandIn b, JSONObject content) throws JSONException, GeneralSecurityException {
        String kid = b.config().getProperty("verification.kid", "standin-1");
        String key = b.config().getProperty("verification.key", "standin-verification-key");
        String payload = Base64.getEncoder().encodeToString(content.toString().getBytes(StandardCharsets.UTF_8));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String signature = Base64.getEncoder().encodeToString(mac.doFinal(payload.getBytes(StandardCharsets.UTF_8)));
        return new JSONObject().put("kid", kid).put("payload", payload).put("signature", signature);
    }
}
