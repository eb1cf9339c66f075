/*
 * Holds one PromoCodeHandler, handed out by get(), that checks codes and marks them used through
 * ServerQuery. Both requests send the same JSON body with the logged-in player's ID and the code.
 * A check result is the server's "result" string mapped onto ResultCode. Marking a code used only
 * logs the outcome and reports nothing back.
 */
package com.talrator.mysdk.core.features.promocode;

import com.talrator.mysdk.api.features.promocode.PromoCodeCheckCallback;
import com.talrator.mysdk.api.features.promocode.PromoCodeHandler;
import com.talrator.mysdk.api.features.promocode.ResultCode;
import com.talrator.mysdk.api.util.ErrorResponse;
import com.talrator.mysdk.core.features.ServerQuery;
import com.talrator.mysdk.core.log.Logger;
import com.talrator.mysdk.core.login.LoginManager;
import com.talrator.mysdk.core.util.Callback;

import org.json.JSONException;
import org.json.JSONObject;

public enum PromoCodeHandlerManager {
    INSTANCE;

    private static final Logger logger = Logger.getLogger(PromoCodeHandlerManager.class);

    /**
     * Checks codes with the server: a blank code is EMPTY_CODE, one that is not 4 to 32 letters or
     * digits is LOCAL_CHECK_FAIL, and without a session or on a failed query it is CHECK_FAIL.
     * Results may arrive on the MQTT thread.
     */
    private final PromoCodeHandler handler = new PromoCodeHandler() {
        @Override
        public void checkPromoCode(final String code, final PromoCodeCheckCallback callback) {
            // A null code reaches the callback as null with EMPTY_CODE; whitespace-only codes also
            // count as empty.
            if (code == null || code.trim().isEmpty()) {
                callback.onResult(code, ResultCode.EMPTY_CODE);
                return;
            }
            // matches() needs the whole string to fit. For example, "AB12" passes, while "AB 12"
            // or the three-character "AB1" fails without a server call.
            if (!code.matches("[A-Za-z0-9]{4,32}")) {
                callback.onResult(code, ResultCode.LOCAL_CHECK_FAIL);
                return;
            }
            ServerQuery.send("promocode/v1/check", body(code), new Callback<JSONObject, ErrorResponse>() {
                @Override
                public void onResponse(JSONObject payload) {
                    ResultCode result;
                    try {
                        // valueOf is case-sensitive, so the reply must hold an exact constant
                        // name. Any other value, or a missing key, falls to CHECK_FAIL below.
                        result = ResultCode.valueOf(payload.getString("result"));
                    } catch (JSONException | IllegalArgumentException e) {
                        logger.e("MySDK_PromoCode", "Bad check result: " + payload);
                        result = ResultCode.CHECK_FAIL;
                    }
                    callback.onResult(code, result);
                }

                @Override
                public void onFailure(ErrorResponse error) {
                    callback.onResult(code, ResultCode.CHECK_FAIL);
                }
            });
        }

        @Override
        public void setPromoCodeUsed(final String code) {
            // Sent without the local format check that checkPromoCode applies.
            ServerQuery.send("promocode/v1/use", body(code), new Callback<JSONObject, ErrorResponse>() {
                @Override
                public void onResponse(JSONObject payload) {
                    logger.i("MySDK_PromoCode", "Promo code marked used: " + code);
                }

                @Override
                public void onFailure(ErrorResponse error) {
                    logger.e("MySDK_PromoCode", "Marking promo code " + code + " used failed: " + error);
                }
            });
        }
    };

    public PromoCodeHandler get() {
        return handler;
    }

    private static JSONObject body(String code) {
        JSONObject json = new JSONObject();
        try {
            String playerId = LoginManager.INSTANCE.getLoginInfo().getPlayerID();
            // A missing player ID is sent as JSON null rather than dropped, since put with a Java
            // null would remove the key.
            json.put("player_id", playerId == null ? JSONObject.NULL : playerId).put("code", code);
        } catch (JSONException e) {
            logger.e("MySDK_PromoCode", e.toString());
        }
        return json;
    }
}
