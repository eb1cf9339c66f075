/*
 * Tests MQTTService against the test broker. Each test gets a freshly connected client with a
 * random id and disconnects it afterwards. Results from asynchronous callbacks go into blocking
 * queues. The test thread polls those queues with timeouts, so a late or missing result shows up
 * as null. The shared callback helper puts "ok" for a null success result and the ErrorResponse
 * for a failure.
 */
package com.talrator.mysdk.core.net.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obnevex.TestSupport;
import com.talrator.mysdk.api.util.ErrorResponse;
import com.talrator.mysdk.core.util.Callback;

import org.eclipse.paho.mqttv5.client.MqttClientException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MQTTServiceTest {
    private MQTTService service;

    @Before
    public void connect() throws Exception {
        // A random client id keeps clients from different runs distinct on the broker.
        service = new MQTTService(TestSupport.app(), TestSupport.brokerUri(), "net-test-" + UUID.randomUUID());
        BlockingQueue<Object> done = new LinkedBlockingQueue<>();
        service.connect(callback(done));
        // poll gives null after 10 s, so a hang or an ErrorResponse both fail this equality check.
        assertEquals("ok", done.poll(10, TimeUnit.SECONDS));
    }

    @After
    public void disconnect() {
        service.disconnect();
    }

    @Test
    public void subscriptionsToOneTopicCoexistAndUnsubscribeIsIdempotent() throws Exception {
        // A random topic keeps messages from other tests or runs out of these queues.
        String topic = "test/" + UUID.randomUUID();
        BlockingQueue<String> first = new LinkedBlockingQueue<>();
        BlockingQueue<String> second = new LinkedBlockingQueue<>();
        Subscription firstSub = subscribe(topic, first);
        // Two subscriptions on one topic must each get every message.
        subscribe(topic, second);

        publish(topic, "one");
        assertEquals("one", first.poll(5, TimeUnit.SECONDS));
        assertEquals("one", second.poll(5, TimeUnit.SECONDS));

        service.unsubscribe(firstSub);
        // Unsubscribing the same subscription twice must not disturb the other subscription on the
        // topic.
        service.unsubscribe(firstSub);
        publish(topic, "two");
        assertEquals("two", second.poll(5, TimeUnit.SECONDS));
        // Absence can only be shown by waiting; 500 ms gives a stray delivery time to arrive.
        assertNull(first.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void queryWithNoReplyTimesOutIntoListenerOnFailure() throws Exception {
        final BlockingQueue<ErrorResponse> failures = new LinkedBlockingQueue<>();
        BlockingQueue<Object> sent = new LinkedBlockingQueue<>();
        long start = System.currentTimeMillis();
        // Sends a query that nobody answers, with the reply expected on a topic under this
        // client's id.
        MQTTUtils.INSTANCE.query(service, "nobody/answers", "players/" + service.getClientId(), "{}",
                new MessageReceivedListener() {
                    @Override
                    public void onMessageReceived(Subscription subscription, String message) {
                    }

                    @Override
                    public void onFailure(Subscription subscription, ErrorResponse errorResponse) {
                        // The listener removes its own reply subscription once the query fails.
                        service.unsubscribe(subscription);
                        failures.add(errorResponse);
                    }
                }, callback(sent));
        // The publish itself succeeds; only the reply is missing.
        assertEquals("ok", sent.poll(5, TimeUnit.SECONDS));

        ErrorResponse failure = failures.poll(30, TimeUnit.SECONDS);
        assertEquals(MqttClientException.REASON_CODE_CLIENT_TIMEOUT, failure.getErrCode());
        // The timeout must take at least 14000 ms; the 30 s poll leaves room above that.
        assertTrue(System.currentTimeMillis() - start >= 14000);
    }

    private Subscription subscribe(String topic, final BlockingQueue<String> received) throws Exception {
        BlockingQueue<Object> done = new LinkedBlockingQueue<>();
        service.subscribe(topic, 0L, new MessageReceivedListener() {
            @Override
            public void onMessageReceived(Subscription subscription, String message) {
                received.add(message);
            }

            @Override
            public void onFailure(Subscription subscription, ErrorResponse errorResponse) {
                // A failure is recorded as the message "failure", so the test sees it as a wrong
                // message rather than a timeout.
                received.add("failure");
            }
        }, callback(done));
        // The Subscription arrives as the callback result; poll returns null after 5 s, and an
        // error object makes this cast throw.
        return (Subscription) done.poll(5, TimeUnit.SECONDS);
    }

    private void publish(String topic, String message) throws Exception {
        BlockingQueue<Object> done = new LinkedBlockingQueue<>();
        service.publish(topic, message, callback(done));
        assertEquals("ok", done.poll(5, TimeUnit.SECONDS));
    }

    private static <T> Callback<T, ErrorResponse> callback(final BlockingQueue<Object> results) {
        return new Callback<T, ErrorResponse>() {
            @Override
            public void onResponse(T result) {
                // LinkedBlockingQueue rejects null, so a null success is stored as "ok".
                results.add(result == null ? "ok" : result);
            }

            @Override
            public void onFailure(ErrorResponse errorResponse) {
                results.add(errorResponse);
            }
        };
    }
}
