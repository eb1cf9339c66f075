/*
 * Tests SessionInitManager against a backend whose clock runs one hour ahead. It checks that the
 * first registered listener is told on the main looper, that the state and session id are set, and
 * that ServerTime follows the server clock. It also checks that BillingService can reach the
 * backend once the session is up. The last step covers listener bookkeeping after init: a second
 * initializeSession tells only the listeners that have not yet heard of the session.
 */
package com.talrator.mysdk.core.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.obnevex.TestSupport;
import com.talrator.backend.BackendStandIn;
import com.talrator.mysdk.api.util.ErrorResponse;
import com.talrator.mysdk.core.billing.BillingService;
import com.talrator.mysdk.core.billing.BillingServiceErrorCode;
import com.talrator.mysdk.core.billing.ServerPurchaseResult;
import com.talrator.mysdk.core.util.Callback;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SessionInitManagerTest {
    /**
     * One hour in milliseconds: the backend clock's lead over the local clock.
     */
    private static final long SERVER_AHEAD_MS = 3600000L;
    private BackendStandIn backend;

    @After
    public void stopBackend() {
        backend.stop();
    }

    /**
     * Tags each call with whether it ran on the main looper, so assertions also check the callback
     * thread.
     */
    static SessionInitManager.SessionInitListener recorder(final String name, final List<String> calls) {
        return new SessionInitManager.SessionInitListener() {
            @Override
            public void onSessionInit() {
                calls.add(name + (Looper.myLooper() == Looper.getMainLooper() ? ":init" : ":init off main"));
            }

            @Override
            public void onFailure() {
                calls.add(name + (Looper.myLooper() == Looper.getMainLooper() ? ":failure" : ":failure off main"));
            }
        };
    }

    @Test
    public void initializesSessionAgainstStandIn() throws Exception {
        TestSupport.useBroker();
        backend = TestSupport.startBackend();
        backend.setClock(Clock.offset(Clock.systemUTC(), Duration.ofMillis(SERVER_AHEAD_MS)));
        final List<String> calls = new ArrayList<>();
        SessionInitManager.SessionInitListener first = recorder("first", calls);
        SessionInitManager.INSTANCE.registerSessionInitListener(first);

        SessionInitManager.INSTANCE.initializeSession(TestSupport.app());
        TestSupport.waitFor(() -> !calls.isEmpty());

        assertEquals(Arrays.asList("first:init"), calls);
        assertEquals(SessionInitManager.State.INITIALIZED, SessionInitManager.INSTANCE.getState());
        assertNotNull(SessionInitManager.INSTANCE.getSessionId());
        // Example: at local time 1,000,000 ms, server UTC is about 4,600,000 ms, and 4,600,000 -
        // 1,000,000 - 3,600,000 is about 0, which is within the 5000 ms tolerance.
        assertTrue(Math.abs(ServerTime.getUTC() - System.currentTimeMillis() - SERVER_AHEAD_MS) < 5000);

        // BillingService got the session's MQTT service: its query reaches the stand-in.
        final List<ErrorResponse> errors = new ArrayList<>();
        // An unknown receipt must come back as UNKNOWN_ORDER from the backend, which shows the
        // query went through the session's connection.
        BillingService.INSTANCE.requestPurchaseStatus("no-such-receipt", new Callback<ServerPurchaseResult, ErrorResponse>() {
            @Override
            public void onResponse(ServerPurchaseResult result) {
            }

            @Override
            public void onFailure(ErrorResponse errorResponse) {
                errors.add(errorResponse);
            }
        });
        TestSupport.waitFor(() -> !errors.isEmpty());
        assertEquals(BillingServiceErrorCode.UNKNOWN_ORDER.getErrCodeInt(), errors.get(0).getErrCode());

        // Once initialized, only a listener not yet told hears of the session, also after a told one left.
        SessionInitManager.INSTANCE.registerSessionInitListener(recorder("second", calls));
        SessionInitManager.INSTANCE.unregisterSessionInitListener(first);
        SessionInitManager.INSTANCE.registerSessionInitListener(recorder("third", calls));
        // No wait follows, so second and third must already have been told when this call returns,
        // and first must not be told again.
        SessionInitManager.INSTANCE.initializeSession(TestSupport.app());
        assertEquals(Arrays.asList("first:init", "second:init", "third:init"), calls);
    }
}
