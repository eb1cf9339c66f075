package com.talrator.mysdk.core.net.mqtt;

import java.util.concurrent.ScheduledFuture;

/**
 * Handle of one MQTTService.subscribe call. Deliveries and state changes synchronize on it.
 */
public class Subscription {
    final String topic;
    final MessageReceivedListener listener;
    boolean active = true;
    ScheduledFuture<?> timeout;

    Subscription(String topic, MessageReceivedListener listener) {
        this.topic = topic;
        this.listener = listener;
    }
}
