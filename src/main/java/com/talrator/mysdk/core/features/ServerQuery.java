/*
 * Sends one JSON request over the session's MQTT service and waits for the matching reply on
 * players/ plus the client id. A random request id is added to the body, and replies are matched
 * on it. A match unsubscribes and passes on either the payload or an error. A missing session, a
 * failure to add the id, or a failed send goes straight to onFailure.
 */
package com.talrator.mysdk.core.features;

import com.talrator.mysdk.api.util.ErrorResponse;
import com.talrator.mysdk.core.log.Logger;
import com.talrator.mysdk.core.net.mqtt.MQTTService;
import com.talrator.mysdk.core.net.mqtt.MQTTUtils;
import com.talrator.mysdk.core.net.mqtt.MessageReceivedListener;
import com.talrator.mysdk.core.net.mqtt.Subscription;
import com.talrator.mysdk.core.session.SessionInitManager;
import com.talrator.mysdk.core.util.Callback;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One request to the server over the session's connection. The reply's payload reaches onResponse;
 * no session, a failed send, a timeout or an error reply reach onFailure. Either runs on any thread.
 */
public final class ServerQuery {

    private static final Logger logger = Logger.getLogger(ServerQuery.class);

    private ServerQuery() {
    }

    public static void send(String topic, JSONObject body, final Callback<JSONObject, ErrorResponse> callback) {
        final MQTTService service = SessionInitManager.INSTANCE.getMqttService();
        // Both an MQTT service and a session id are required; otherwise the callback fails at once
        // with code 1 and nothing is sent.
        if (service == null || SessionInitManager.INSTANCE.getSessionId() == null) {
            callback.onFailure(new ErrorResponse(1, "No session"));
            return;
        }
        final String requestId = UUID.randomUUID().toString();
        try {
            // Writes into the caller's body object, so the caller's JSONObject gains the
            // request_id key.
            body.put("request_id", requestId);
        } catch (JSONException e) {
            callback.onFailure(new ErrorResponse(2, e.toString()));
            return;
        }
        MQTTUtils.INSTANCE.query(service, topic, "players/" + service.getClientId(), body.toString(),
                new MessageReceivedListener() {
                    @Override
                    public void onMessageReceived(Subscription subscription, String message) {
                        JSONObject reply;
                        try {
                            reply = new JSONObject(message);
                        } catch (JSONException e) {
                            // Unparsable messages are ignored and the query keeps waiting.
                            return;
                        }
                        // Every reply comes on the shared player topic: only ours ends the query.
                        if (!requestId.equals(reply.optString("request_id"))) {
                            return;
                        }
                        // Unsubscribing once the matching reply arrives stops this listener from
                        // handling any later messages.
                        service.unsubscribe(subscription);
                        // A reply succeeds only when kind is "response" and payload is a JSON
                        // object. For example, {kind: "response", payload: {...}} reaches
                        // onResponse. {kind: "error"}, or a response without an object payload,
                        // fails with code 3 and the raw message.
                        JSONObject payload = "response".equals(reply.optString("kind")) ? reply.optJSONObject("payload") : null;
                        if (payload != null) {
                            callback.onResponse(payload);
                        } else {
                            logger.e("MySDK_Features", "Error reply: " + message);
                            callback.onFailure(new ErrorResponse(3, message));
                        }
                    }

                    @Override
                    public void onFailure(Subscription subscription, ErrorResponse errorResponse) {
                        service.unsubscribe(subscription);
                        callback.onFailure(errorResponse);
                    }
                }, new Callback<Void, ErrorResponse>() {
                    @Override
                    public void onResponse(Void result) {
                    }

                    @Override
                    public void onFailure(ErrorResponse errorResponse) {
                        // The send callback only reports failures; on success nothing happens
                        // until a reply arrives.
                        callback.onFailure(errorResponse);
                    }
                });
    }
}
