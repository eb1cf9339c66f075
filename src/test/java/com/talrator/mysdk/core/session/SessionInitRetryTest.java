/*
 * Tests that a failed session init can be retried. The first attempt points MQTT at a port with
 * nothing listening, so it fails: the listener gets a failure on the main looper and the state
 * returns to UNINITIALIZED. For the retry, the broker and backend are started, and the backend
 * sends a decoy reply with another request id before the real one. The retry must succeed and keep
 * only the session id from the reply that matches its request.
 */
package com.talrator.mysdk.core.session;

import static org.junit.Assert.assertEquals;

import com.obnevex.TestSupport;
import com.talrator.backend.BackendStandIn;
import com.talrator.mysdk.core.data.sharedpreferences.PrefProvider;
import com.talrator.mysdk.core.settings.Config;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SessionInitRetryTest {
    private BackendStandIn backend;

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void failsWithNothingListeningAndRetrySucceedsIgnoringRepliesToOtherRequests() throws Exception {
        int freePort;
        // Port 0 makes the OS pick a free port; closing the socket leaves nothing listening there.
        try (ServerSocket socket = new ServerSocket(0)) {
            freePort = socket.getLocalPort();
        }
        PrefProvider.INSTANCE.getPrefs().edit().putString(Config.MQTT_SERVER_URI.key(), "tcp://localhost:" + freePort).commit();
        final List<String> calls = new ArrayList<>();
        SessionInitManager.INSTANCE.registerSessionInitListener(SessionInitManagerTest.recorder("funnel", calls));

        SessionInitManager.INSTANCE.initializeSession(TestSupport.app());
        TestSupport.waitFor(() -> !calls.isEmpty());
        assertEquals(Arrays.asList("funnel:failure"), calls);
        // The state falls back to UNINITIALIZED after the failure, which is what allows the retry.
        assertEquals(SessionInitManager.State.UNINITIALIZED, SessionInitManager.INSTANCE.getState());

        TestSupport.useBroker();
        backend = TestSupport.startBackend();
        // The decoy carries request_id "other" and session_id "decoy"; if it were accepted, the
        // session id would be "decoy" and the last assertion would fail.
        backend.on("session/v1/init", request -> {
            backend.publish(request.responseTopic, new JSONObject().put("kind", "response").put("request_id", "other")
                    .put("event_type", "session").put("payload", new JSONObject().put("session_id", "decoy").put("server_time", 0)));
            request.reply("session", new JSONObject().put("session_id", "real").put("server_time", System.currentTimeMillis()));
        });
        SessionInitManager.INSTANCE.initializeSession(TestSupport.app());
        // Waits for the second listener call, since the first entry is the earlier failure.
        TestSupport.waitFor(() -> calls.size() == 2);

        assertEquals(Arrays.asList("funnel:failure", "funnel:init"), calls);
        assertEquals(SessionInitManager.State.INITIALIZED, SessionInitManager.INSTANCE.getState());
        assertEquals("real", SessionInitManager.INSTANCE.getSessionId());
    }
}
