/*
 * Checks that a second MySDK.initialize after a failed one reports its own result. The first call,
 * against a broker port that refuses connections, gets GENERAL_ERROR. The second, after the
 * backend starts and the broker setting points at it, gets RID_CHECK_REQUIRED. Each call has its
 * own list, so a result delivered to the wrong callback or to both shows up.
 */
package com.talrator.mysdk.core;

import static com.obnevex.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import com.obnevex.TestSupport;
import com.talrator.backend.BackendStandIn;
import com.talrator.mysdk.api.MySDK;
import com.talrator.mysdk.core.data.sharedpreferences.PrefProvider;
import com.talrator.mysdk.core.settings.Config;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class InitializeRetryTest {
    private BackendStandIn backend;

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void initializeAgainAfterAFailureGivesEachCallItsOwnResult() throws Exception {
        // Port 1 on localhost has nothing listening, so the first initialize cannot connect.
        PrefProvider.INSTANCE.getPrefs().edit().putString(Config.MQTT_SERVER_URI.key(), "tcp://localhost:1")
                .putString(Config.PREFERRED_LOGIN_SYSTEM.key(), "default").commit();
        TestSupport.startMainActivity();
        final List<MySDK.MySDKInitResultCode> first = new CopyOnWriteArrayList<>();
        final List<MySDK.MySDKInitResultCode> second = new CopyOnWriteArrayList<>();
        MySDK.initialize(first::add);
        waitFor(() -> !first.isEmpty());

        backend = TestSupport.startBackend();
        TestSupport.useBroker();
        MySDK.initialize(second::add);
        waitFor(() -> !second.isEmpty());
        // Comparing with one-element lists also fails if a callback fires twice.
        assertEquals(List.of(MySDK.MySDKInitResultCode.GENERAL_ERROR), first);
        assertEquals(List.of(MySDK.MySDKInitResultCode.RID_CHECK_REQUIRED), second);
    }
}
