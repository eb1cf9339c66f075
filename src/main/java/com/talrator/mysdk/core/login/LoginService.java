/*
 * Builds one verify request from a LoginData plus the stored app and installation IDs and the
 * current session, sends it with MQTTUtils.query, and turns the matching reply into a
 * ServerLoginResult or an ErrorResponse. The reply listener filters by a random request ID because
 * the player topic is shared. It unsubscribes before each callback, so later messages and the
 * timeout no longer reach it. Send failures reach the same callback through the query callback,
 * while a successful send produces no call.
 */
package com.talrator.mysdk.core.login;

import android.content.SharedPreferences;

import com.talrator.mysdk.api.security.Verification;
import com.talrator.mysdk.api.util.ErrorResponse;
import com.talrator.mysdk.core.data.sharedpreferences.PrefProvider;
import com.talrator.mysdk.core.log.Logger;
import com.talrator.mysdk.core.net.mqtt.MQTTService;
import com.talrator.mysdk.core.net.mqtt.MQTTUtils;
import com.talrator.mysdk.core.net.mqtt.MessageReceivedListener;
import com.talrator.mysdk.core.net.mqtt.Subscription;
import com.talrator.mysdk.core.session.SessionInitManager;
import com.talrator.mysdk.core.settings.Config;
import com.talrator.mysdk.core.util.Callback;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server to verify a login (login/v1/verify) and to give the player ID. The reply comes
 * on the player topic; an error event reaches the callback with the whole message as errMsg.
 */
public enum LoginService {
    INSTANCE;

    private static final Logger logger = Logger.getLogger(LoginService.class);
    private static final String TOPIC_VERIFY = "login/v1/verify";
    private static final String TOPIC_PLAYER = "players/%s";

    /**
     * Precondition: SessionInitManager must already hold an MQTT service and a session ID;
     * otherwise the callback fails at once with SDK_NOT_INIT and nothing is sent.
     */
    public void getOrVerifyToken(final LoginData loginData, final Callback<ServerLoginResult, ErrorResponse> callback) {
        final MQTTService mqttService = SessionInitManager.INSTANCE.getMqttService();
        final String sessionId = SessionInitManager.INSTANCE.getSessionId();
        if (mqttService == null || sessionId == null) {
            callback.onFailure(new ErrorResponse(LoginErrorCode.SDK_NOT_INIT.getErrCode(), "No server session"));
            return;
        }

        // A new random ID for each call, echoed back by the server; it is the only thing that
        // tells this call's reply apart from other replies on the player topic.
        final String requestId = UUID.randomUUID().toString();
        JSONObject json;
        try {
            SharedPreferences prefs = PrefProvider.INSTANCE.getPrefs();
            // A null vendor payload leaves the vendor_payload key out, because JSONObject.put with
            // a null value removes the key. Stored IDs fall back to their Config default turned
            // into text by + "", so a null default would be sent as the text null.
            json = new JSONObject()
                    .put("vendor", loginData.getVendorName())
                    .put("auth_token", loginData.getAuthToken())
                    .put("vendor_payload", loginData.getVendorPayloadJson())
                    .put("app", prefs.getString(Config.APP_ID.key(), Config.APP_ID.defValue() + ""))
                    .put("installation_long", prefs.getString(Config.INSTALLATION_ID.key(), Config.INSTALLATION_ID.defValue() + ""))
                    .put("session_id", sessionId)
                    .put("request_id", requestId);
        } catch (JSONException e) {
            callback.onFailure(new ErrorResponse(LoginErrorCode.LOGIN_JSON_ERROR.getErrCode(), "Building JSON failed: " + e.getMessage()));
            return;
        }
        logger.i("MySDK_Login", "Verifying login of vendor " + loginData.getVendorName());

        // The response topic is players/ followed by the MQTT client ID. MQTTUtils subscribes to
        // it with its timeout before publishing to the verify topic.
        MQTTUtils.INSTANCE.query(mqttService, TOPIC_VERIFY, String.format(TOPIC_PLAYER, mqttService.getClientId()),
                json.toString(), new MessageReceivedListener() {
                    @Override
                    public void onMessageReceived(Subscription subscription, String message) {
                        JSONObject reply;
                        try {
                            // A message that is not JSON is skipped without unsubscribing, so the
                            // subscription keeps waiting for a matching reply or for the timeout.
                            reply = new JSONObject(message);
                        } catch (JSONException e) {
                            logger.w("MySDK_Login", "Ignoring a message that is not JSON: " + message);
                            return;
                        }
                        // Every reply to this client arrives on the player topic: only the one
                        // carrying this request's ID is ours.
                        if (!requestId.equals(reply.optString("request_id"))) {
                            return;
                        }
                        try {
                            // A reply with this request ID that is neither an error event nor of
                            // kind response matches neither branch and leaves the subscription
                            // open.
                            if ("error".equals(reply.optString("event_type"))) {
                                mqttService.unsubscribe(subscription);
                                callback.onFailure(new ErrorResponse(LoginErrorCode.SERVER_ERROR.getErrCode(), message));
                            } else if ("response".equals(reply.optString("kind"))) {
                                // payload, verification, kid and vendor_params are required, and a
                                // missing one throws JSONException into the catch below; the
                                // player ID, verification payload and signature are optional and
                                // default to empty strings.
                                JSONObject payload = reply.getJSONObject("payload");
                                JSONObject verification = payload.getJSONObject("verification");
                                ServerLoginResult result = new ServerLoginResult(payload.optString("talrator_player_id"),
                                        new Verification(verification.getString("kid"), verification.optString("payload"), verification.optString("signature")),
                                        payload.getJSONObject("vendor_params"));
                                // Unsubscribing before the callback means a second reply or the
                                // timeout can no longer reach this listener.
                                mqttService.unsubscribe(subscription);
                                callback.onResponse(result);
                            }
                        } catch (JSONException e) {
                            logger.e("MySDK_Login", "Login reply unreadable: " + e);
                            mqttService.unsubscribe(subscription);
                            callback.onFailure(new ErrorResponse(LoginErrorCode.LOGIN_JSON_ERROR.getErrCode(), "Failed to parse login reply"));
                        }
                    }

                    @Override
                    public void onFailure(Subscription subscription, ErrorResponse errorResponse) {
                        // Reached when no matching reply came before the query timeout; the
                        // ErrorResponse carries the client timeout reason code.
                        mqttService.unsubscribe(subscription);
                        callback.onFailure(errorResponse);
                    }
                }, new Callback<Void, ErrorResponse>() {
                    // A completed send is not reported here; the login result comes only from the
                    // listener above.
                    @Override
                    public void onResponse(Void result) {
                    }

                    @Override
                    public void onFailure(ErrorResponse errorResponse) {
                        // Subscribe or publish failures land here, and the subscription has
                        // already been dropped by then.
                        callback.onFailure(errorResponse);
                    }
                });
    }
}
