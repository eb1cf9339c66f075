package com.talrator.mysdk.core.net.mqtt;

import com.talrator.mysdk.api.util.ErrorResponse;

/**
 * Gets every message on its subscription's topic, and onFailure when the subscription times out.
 * Called on an MQTT or timer thread, never after the subscription was unsubscribed.
 */
public interface MessageReceivedListener {
    void onMessageReceived(Subscription subscription, String message);

    void onFailure(Subscription subscription, ErrorResponse errorResponse);
}
