/*
 * Stand-in for the game's backend server (not part of this project and not rebuilt here).
 * It connects to the MQTT broker with Paho MQTT 5, answers the SDK's requests from its own state
 * and replies on each request's MQTT 5 response topic. The session topic lives here; every other
 * area adds its topics through its *Rules.register(this). Runs from main (URI argument, default
 * tcp://localhost:1883) or in-process from tests.
 */
package com.talrator.backend;

import org.eclipse.paho.mqttv5.client.IMqttToken;
import org.eclipse.paho.mqttv5.client.MqttAsyncClient;
import org.eclipse.paho.mqttv5.client.MqttCallback;
import org.eclipse.paho.mqttv5.client.MqttConnectionOptions;
import org.eclipse.paho.mqttv5.client.MqttDisconnectResponse;
import org.eclipse.paho.mqttv5.client.persist.MemoryPersistence;
import org.eclipse.paho.mqttv5.common.MqttException;
import org.eclipse.paho.mqttv5.common.MqttMessage;
import org.eclipse.paho.mqttv5.common.MqttSubscription;
import org.eclipse.paho.mqttv5.common.packet.MqttProperties;
import org.eclipse.paho.mqttv5.common.util.MqttTopicValidator;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BackendStandIn {
    private static final Logger log = Logger.getLogger(BackendStandIn.class.getName());
    private static final long WAIT_MS = 10000L;

    public interface Handler {
        void handle(Request request) throws Exception;
    }

    public static class Request {
        public final String topic;
        public final JSONObject body;
        public final String responseTopic;
        private final BackendStandIn backend;

        Request(BackendStandIn backend, String topic, JSONObject body, String responseTopic) {
            this.backend = backend;
            this.topic = topic;
            this.body = body;
            this.responseTopic = responseTopic;
        }

        public String requestId() {
            return body.has("request_id") ? body.optString("request_id") : body.optString("init_id", null);
        }

        public void reply(String eventType, JSONObject payload) {
            send("response", eventType, payload);
        }

        public void error(String errorsText) {
            try {
                String detail = new JSONObject().put("errors", errorsText).toString();
                send("error", "error", new JSONObject().put("detail", detail));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        private void send(String kind, String eventType, JSONObject payload) {
            // A request without an MQTT 5 response topic gets no reply at all, not even an error.
            if (responseTopic == null) {
                log.warning("No response topic on " + topic + ", dropping the " + kind);
                return;
            }
            try {
                backend.publish(responseTopic, new JSONObject()
                        .put("kind", kind)
                        .put("request_id", requestId() == null ? JSONObject.NULL : requestId())
                        .put("event_type", eventType)
                        .put("payload", payload));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    // shared state across areas
    public final Map<String, Integer> ages = new ConcurrentHashMap<>();
    /**
     * Ages and payments live only in these in-memory maps, so after a restart no player is checked
     * and nothing is paid.
     */
    public final Map<String, List<long[]>> payments = new ConcurrentHashMap<>();

    private final String serverUri;
    private final Map<String, Handler> handlers = new ConcurrentHashMap<>();
    private volatile Clock clock = Clock.systemUTC();
    private volatile boolean started;
    private MqttAsyncClient client;
    private Properties config;

    public BackendStandIn(String serverUri) {
        this.serverUri = serverUri;
    }

    public static void main(String[] args) {
        final BackendStandIn backend = new BackendStandIn(args.length > 0 ? args[0] : "tcp://localhost:1883");
        try {
            backend.start();
        } catch (Exception e) {
            log.log(Level.SEVERE, "Backend stand-in failed to start", e);
            System.exit(1);
        }
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                backend.stop();
            }
        }));
        log.info("Backend stand-in serving " + backend.serverUri);
        try {
            new CountDownLatch(1).await();
        } catch (InterruptedException ignored) {
        }
    }

    public void start() throws Exception {
        client = new MqttAsyncClient(serverUri, "backend-" + UUID.randomUUID(), new MemoryPersistence());
        client.setCallback(new MqttCallback() {
            @Override
            public void messageArrived(String topic, MqttMessage message) {
                dispatch(topic, message);
            }

            @Override
            public void disconnected(MqttDisconnectResponse response) {
                log.info("Disconnected: " + response);
            }

            @Override
            public void mqttErrorOccurred(MqttException exception) {
                log.warning("MQTT error: " + exception);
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
        // Each start uses a random client id and a clean start, so no subscription or queued
        // message carries over from an earlier run.
        options.setCleanStart(true);
        client.connect(options).waitForCompletion(WAIT_MS);

        // Each init gets a new random session id that is not stored, so no later request is
        // checked against it.
        on("session/v1/init", new Handler() {
            @Override
            public void handle(Request request) throws Exception {
                request.reply("session", new JSONObject()
                        .put("session_id", UUID.randomUUID().toString())
                        .put("server_time", clock.millis()));
            }
        });
        LoginRules.register(this);
        AntiAddictionRules.register(this);
        BillingRules.register(this);
        FeatureRules.register(this);

        for (String topicFilter : handlers.keySet()) {
            subscribe(topicFilter);
        }
        started = true;
    }

    public void stop() {
        started = false;
        if (client == null) {
            return;
        }
        try {
            if (client.isConnected()) {
                client.disconnect().waitForCompletion(WAIT_MS);
            }
            client.close();
        } catch (MqttException e) {
            log.warning("Stopping failed: " + e);
        }
    }

    public void setClock(Clock clock) {
        this.clock = clock;
    }

    public Clock clock() {
        return clock;
    }

    public synchronized Properties config() {
        if (config == null) {
            config = new Properties();
            // The path is relative to the working directory, and the file is read only once. A
            // missing or unreadable file leaves the properties empty, so each caller's default
            // applies.
            File file = new File("stubs/backend.properties");
            if (file.isFile()) {
                try (InputStream in = new FileInputStream(file)) {
                    config.load(in);
                } catch (IOException e) {
                    log.warning("Could not read " + file + ": " + e);
                }
            }
        }
        return config;
    }

    /** A handler added after start() is subscribed at once (call it from outside the handlers). */
    public void on(String topicFilter, Handler handler) {
        handlers.put(topicFilter, handler);
        if (started) {
            try {
                subscribe(topicFilter);
            } catch (MqttException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public void publish(String topic, JSONObject message) {
        try {
            log.info("-> " + topic + " " + message);
            client.publish(topic, message.toString().getBytes(StandardCharsets.UTF_8), 1, false);
        } catch (MqttException e) {
            log.warning("Publish to " + topic + " failed: " + e);
        }
    }

    private void subscribe(String topicFilter) throws MqttException {
        client.subscribe(new MqttSubscription(topicFilter, 1)).waitForCompletion(WAIT_MS);
    }

    private void dispatch(String topic, MqttMessage message) {
        String text = new String(message.getPayload(), StandardCharsets.UTF_8);
        log.info("<- " + topic + " " + text);
        JSONObject body;
        try {
            body = new JSONObject(text);
        } catch (JSONException e) {
            log.warning("Ignoring a message that is not JSON on " + topic);
            return;
        }
        MqttProperties properties = message.getProperties();
        Request request = new Request(this, topic, body, properties == null ? null : properties.getResponseTopic());
        for (Map.Entry<String, Handler> entry : handlers.entrySet()) {
            // Every handler whose filter matches gets the request. A handler that throws is
            // answered with an error reply that carries the exception message.
            if (MqttTopicValidator.isMatched(entry.getKey(), topic)) {
                try {
                    entry.getValue().handle(request);
                } catch (Exception e) {
                    log.log(Level.WARNING, "Handler for " + topic + " failed", e);
                    request.error(String.valueOf(e.getMessage()));
                }
            }
        }
    }
}
