/*
 * Wraps one Paho MqttAsyncClient: connect() creates it, publish() sends QoS 1 messages that may
 * carry an MQTT 5 response topic, and subscribe() registers a Subscription handle before asking
 * the broker for the topic. Incoming messages go through dispatch(), which calls the listener of
 * each active matching handle while holding that handle's lock. unsubscribe() and timeouts take
 * the same lock, so a listener never runs at the same time as its own deactivation. Timeouts run
 * on one shared daemon timer thread, which also performs disconnects. publish and subscribe report
 * a failure rather than throw if called before connect() has created the client.
 */
package com.talrator.mysdk.core.net.mqtt;

import android.content.Context;

import com.talrator.mysdk.api.util.ErrorResponse;
import com.talrator.mysdk.core.log.Logger;
import com.talrator.mysdk.core.util.Callback;

import org.eclipse.paho.mqttv5.client.IMqttToken;
import org.eclipse.paho.mqttv5.client.MqttActionListener;
import org.eclipse.paho.mqttv5.client.MqttAsyncClient;
import org.eclipse.paho.mqttv5.client.MqttCallback;
import org.eclipse.paho.mqttv5.client.MqttClientException;
import org.eclipse.paho.mqttv5.client.MqttConnectionOptions;
import org.eclipse.paho.mqttv5.client.MqttDisconnectResponse;
import org.eclipse.paho.mqttv5.client.persist.MemoryPersistence;
import org.eclipse.paho.mqttv5.common.MqttException;
import org.eclipse.paho.mqttv5.common.MqttMessage;
import org.eclipse.paho.mqttv5.common.MqttSubscription;
import org.eclipse.paho.mqttv5.common.packet.MqttProperties;
import org.eclipse.paho.mqttv5.common.util.MqttTopicValidator;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * The SDK's MQTT 5 connection. One Paho callback dispatches each message to every active
 * Subscription whose topic matches, so several subscriptions to one topic coexist. The broker
 * subscription of a topic is dropped only with its last Subscription.
 */
public class MQTTService {
    private static final Logger logger = Logger.getLogger(MQTTService.class);
    private static final String TAG = "MySDK_MQTT";
    /**
     * QoS 1 means at-least-once delivery for both publishes and subscriptions, so a listener may
     * see the same message more than once.
     */
    private static final int QOS = 1;
    /**
     * Static, so every MQTTService instance shares this one thread for timeouts and disconnects;
     * as a daemon thread it does not keep the JVM running.
     */
    private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "MySDK-MQTT-timeouts");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final String serverUri;
    private final String clientId;
    /**
     * Copy-on-write so dispatch() and disconnect() can iterate without locking. add and remove
     * also hold the list's lock, which keeps add-then-subscribe and remove-then-check steps whole.
     */
    private final List<Subscription> subscriptions = new CopyOnWriteArrayList<>();
    /**
     * Volatile because it is written in connect() and read on Paho callback threads and on the
     * timer thread.
     */
    private volatile MqttAsyncClient client;

    public MQTTService(Context context, String serverUri, String clientId) {
        this.serverUri = serverUri;
        this.clientId = clientId;
    }

    public String getClientId() {
        return clientId;
    }

    public void connect(final Callback<Void, ErrorResponse> callback) {
        try {
            // Each connect() builds a new client with in-memory persistence, so unacknowledged QoS
            // 1 state does not outlive the process.
            client = new MqttAsyncClient(serverUri, clientId, new MemoryPersistence());
            client.setCallback(new MqttCallback() {
                @Override
                public void messageArrived(String topic, MqttMessage message) {
                    // Payload bytes are decoded as UTF-8, the same charset publish() encodes with.
                    dispatch(topic, new String(message.getPayload(), StandardCharsets.UTF_8));
                }

                @Override
                public void disconnected(MqttDisconnectResponse disconnectResponse) {
                    logger.w(TAG, "Disconnected from " + serverUri + ": " + disconnectResponse);
                }

                @Override
                public void mqttErrorOccurred(MqttException exception) {
                    logger.e(TAG, "MQTT error: " + exception);
                }

                @Override
                public void deliveryComplete(IMqttToken token) {
                }

                @Override
                public void connectComplete(boolean reconnect, String serverURI) {
                }

                @Override
                public void authPacketArrived(int reasonCode, MqttProperties properties) {
                }
            });
            MqttConnectionOptions options = new MqttConnectionOptions();
            // Clean start: the broker keeps no session from earlier connections, so broker
            // subscriptions made before are not carried over.
            options.setCleanStart(true);
            client.connect(options, null, new MqttActionListener() {
                @Override
                public void onSuccess(IMqttToken token) {
                    logger.i(TAG, "Connected to " + serverUri + " as " + clientId);
                    callback.onResponse(null);
                }

                @Override
                public void onFailure(IMqttToken token, Throwable exception) {
                    callback.onFailure(toErrorResponse("Connecting to " + serverUri + " failed", exception));
                }
            });
        } catch (Exception e) {
            // Covers exceptions thrown synchronously while building or connecting the client;
            // asynchronous failures arrive through onFailure above.
            callback.onFailure(toErrorResponse("Connecting to " + serverUri + " failed", e));
        }
    }

    /** Disconnects and drops every subscription. */
    public void disconnect() {
        // Deactivation cancels each pending timeout, so no listener hears a timeout after
        // disconnect. No broker unsubscribes are sent for these handles.
        for (Subscription subscription : subscriptions) {
            deactivate(subscription);
        }
        subscriptions.clear();
        // Paho refuses a disconnect on its own callback threads, where a failed attempt may end.
        timer.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Checked on the timer thread when the task runs, so a client that is not
                    // connected at that moment is left alone.
                    if (client != null && client.isConnected()) {
                        client.disconnect();
                    }
                } catch (MqttException e) {
                    logger.w(TAG, "Disconnect failed: " + e);
                }
            }
        });
    }

    public void publish(String topic, String message, Callback<Void, ErrorResponse> callback) {
        publish(topic, message, null, callback);
    }

    /**
     * Package-private variant used by MQTTUtils.query; the response topic travels as an MQTT 5
     * property, not inside the payload.
     */
    void publish(final String topic, String message, String responseTopic, final Callback<Void, ErrorResponse> callback) {
        MqttMessage mqttMessage = new MqttMessage(message.getBytes(StandardCharsets.UTF_8));
        mqttMessage.setQos(QOS);
        if (responseTopic != null) {
            MqttProperties properties = new MqttProperties();
            properties.setResponseTopic(responseTopic);
            mqttMessage.setProperties(properties);
        }
        try {
            client.publish(topic, mqttMessage, null, new MqttActionListener() {
                @Override
                public void onSuccess(IMqttToken token) {
                    callback.onResponse(null);
                }

                @Override
                public void onFailure(IMqttToken token, Throwable exception) {
                    callback.onFailure(toErrorResponse("Publish to " + topic + " failed", exception));
                }
            });
        } catch (Exception e) {
            callback.onFailure(toErrorResponse("Publish to " + topic + " failed", e));
        }
    }

    /**
     * Subscribes listener to topic; timeoutMs > 0 starts its timeout now. callback gets the
     * Subscription once the broker granted it.
     */
    public void subscribe(final String topic, long timeoutMs, MessageReceivedListener listener,
                          final Callback<Subscription, ErrorResponse> callback) {
        final Subscription subscription = new Subscription(topic, listener);
        // The timeout is armed before the broker has granted the subscription, so the wait counts
        // from this call and includes the subscribe round trip.
        setSubscriptionTimeout(subscription, timeoutMs);
        try {
            // Adding to the list and sending the subscribe under the list lock stops unsubscribe()
            // of another handle on the same topic from finding no remaining handle and sending a
            // broker unsubscribe between these two steps.
            synchronized (subscriptions) {
                subscriptions.add(subscription);
                client.subscribe(new MqttSubscription[]{new MqttSubscription(topic, QOS)}, null, new MqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken token) {
                        int[] reasonCodes = token.getReasonCodes();
                        // A first reason code of 0x80 or above is an MQTT 5 refusal even though
                        // the token succeeded. The handle is dropped and the reason code becomes
                        // the error code; for example, 0x87 (not authorized) gives errCode 135.
                        if (reasonCodes != null && reasonCodes.length > 0 && reasonCodes[0] >= 0x80) {
                            unsubscribe(subscription);
                            callback.onFailure(new ErrorResponse(reasonCodes[0], "Subscribe to " + topic + " refused"));
                        } else {
                            callback.onResponse(subscription);
                        }
                    }

                    @Override
                    public void onFailure(IMqttToken token, Throwable exception) {
                        unsubscribe(subscription);
                        callback.onFailure(toErrorResponse("Subscribe to " + topic + " failed", exception));
                    }
                }, null);
            }
        } catch (Exception e) {
            // Drops the handle, which also sends a broker unsubscribe if no other handle uses this
            // topic.
            unsubscribe(subscription);
            callback.onFailure(toErrorResponse("Subscribe to " + topic + " failed", e));
        }
    }

    /** Replaces the subscription's timeout; 0 means none. On expiry: listener.onFailure. */
    public void setSubscriptionTimeout(final Subscription subscription, long timeoutMs) {
        // Locking the handle keeps replacing the timeout from overlapping with deactivation or
        // delivery; an inactive handle gets no new timeout.
        synchronized (subscription) {
            if (!subscription.active) {
                return;
            }
            if (subscription.timeout != null) {
                subscription.timeout.cancel(false);
                subscription.timeout = null;
            }
            if (timeoutMs > 0) {
                subscription.timeout = timer.schedule(new Runnable() {
                    @Override
                    public void run() {
                        // The expiry rechecks active under the lock, so a timeout that fires just
                        // as the handle is unsubscribed does nothing. The listener runs while the
                        // lock is held, and it can still call unsubscribe() on this thread because
                        // Java locks are reentrant.
                        synchronized (subscription) {
                            if (subscription.active) {
                                subscription.timeout = null;
                                // A timeout fires once and does not deactivate the handle; the
                                // listener decides whether to unsubscribe.
                                subscription.listener.onFailure(subscription, new ErrorResponse(
                                        MqttClientException.REASON_CODE_CLIENT_TIMEOUT,
                                        "No answer on " + subscription.topic + " in time"));
                            }
                        }
                    }
                }, timeoutMs, TimeUnit.MILLISECONDS);
            }
        }
    }

    /** Idempotent. Once it returns, the listener gets nothing more. */
    public void unsubscribe(Subscription subscription) {
        // deactivate() returns false when an earlier call has already handled this handle, which
        // makes repeated calls no-ops.
        if (!deactivate(subscription)) {
            return;
        }
        synchronized (subscriptions) {
            subscriptions.remove(subscription);
            // One broker subscription serves every handle with the exact same topic string, so it
            // is released only with the last one. For example, with two queries waiting on the
            // same player topic, the first unsubscribe returns here and the second sends the
            // broker unsubscribe.
            for (Subscription other : subscriptions) {
                if (other.topic.equals(subscription.topic)) {
                    return;
                }
            }
            try {
                client.unsubscribe(subscription.topic);
            } catch (Exception e) {
                logger.w(TAG, "Unsubscribe from " + subscription.topic + " failed: " + e);
            }
        }
    }

    /**
     * Returns true only for the call that flips active from true to false, and it cancels any
     * pending timeout in the same locked step.
     */
    private boolean deactivate(Subscription subscription) {
        synchronized (subscription) {
            if (!subscription.active) {
                return false;
            }
            subscription.active = false;
            if (subscription.timeout != null) {
                subscription.timeout.cancel(false);
                subscription.timeout = null;
            }
            return true;
        }
    }

    private void dispatch(String topic, String message) {
        // Iterates a snapshot of the list, so handles added during delivery are not called for
        // this message.
        for (Subscription subscription : subscriptions) {
            // Matching follows MQTT wildcard rules against each handle's filter, so one message
            // can reach several handles.
            if (MqttTopicValidator.isMatched(subscription.topic, topic)) {
                synchronized (subscription) {
                    // Rechecked under the lock because the handle may have been unsubscribed after
                    // the snapshot was taken.
                    if (!subscription.active) {
                        continue;
                    }
                    try {
                        subscription.listener.onMessageReceived(subscription, message);
                    } catch (RuntimeException e) {
                        // An exception thrown back into Paho would close the connection.
                        logger.e(TAG, "Listener on " + topic + " failed: " + e);
                    }
                }
            }
        }
    }

    private static ErrorResponse toErrorResponse(String what, Throwable exception) {
        // Paho exceptions keep their reason code; any other throwable, such as a
        // NullPointerException, gets the generic client exception code.
        int code = exception instanceof MqttException ? ((MqttException) exception).getReasonCode()
                : MqttException.REASON_CODE_CLIENT_EXCEPTION;
        return new ErrorResponse(code, what + ": " + exception);
    }
}
