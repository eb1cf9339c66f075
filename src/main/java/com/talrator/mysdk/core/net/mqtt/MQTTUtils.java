package com.talrator.mysdk.core.net.mqtt;

import com.talrator.mysdk.api.util.ErrorResponse;
import com.talrator.mysdk.core.util.Callback;

public enum MQTTUtils {
    INSTANCE;

    private static final long QUERY_TIMEOUT_MS = 15000L;

    /**
     * Subscribes listener to responseTopic with a 15 s timeout, then publishes message to topic
     * with responseTopic as its MQTT 5 response topic. callback.onResponse(null) once sent; on a
     * failed subscribe or publish the subscription is dropped and callback.onFailure is called.
     * The listener unsubscribes itself when done.
     */
    public void query(final MQTTService service, final String topic, final String responseTopic, final String message,
                      MessageReceivedListener listener, final Callback<Void, ErrorResponse> callback) {
        service.subscribe(responseTopic, QUERY_TIMEOUT_MS, listener, new Callback<Subscription, ErrorResponse>() {
            @Override
            public void onResponse(final Subscription subscription) {
                service.publish(topic, message, responseTopic, new Callback<Void, ErrorResponse>() {
                    @Override
                    public void onResponse(Void result) {
                        callback.onResponse(null);
                    }

                    @Override
                    public void onFailure(ErrorResponse errorResponse) {
                        service.unsubscribe(subscription);
                        callback.onFailure(errorResponse);
                    }
                });
            }

            @Override
            public void onFailure(ErrorResponse errorResponse) {
                callback.onFailure(errorResponse);
            }
        });
    }
}
