/*
 * Tests the app's tracking and its oceanEngine* methods. Funnel tracking goes out as https GET
 * requests, and the engine calls are checked through the lines they log under AppLog. A single
 * setup per class sends all https traffic to a loopback HTTP server that records each request line
 * in a shared list, and tests search that list instead of the network. The install id and launch
 * count live in the "com.obnevex.v2.playerprefs" preferences, which tests read or edit to steer
 * tracking.
 */
package com.obnevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import com.sun.net.httpserver.HttpServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class SggTalraTorAppTest {
    /** "GET /<original host><original path and query>" of each tracking request. */
    private static final List<String> requests = new CopyOnWriteArrayList<>();

    /** Sends every https request to a local server instead, which records it and answers 200. */
    @BeforeClass
    public static void captureTrackingRequests() throws IOException {
        // Port 0 lets the OS choose a free port. The handler records the method and URI, answers
        // 200 with no body (length -1) and closes the exchange so the client's request can finish.
        final InetAddress loopback = InetAddress.getLoopbackAddress();
        final HttpServer server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        // The stream handler factory can be set only once per JVM, which is why this runs in
        // @BeforeClass. For any protocol other than https the factory returns null, so those
        // protocols keep their default handler.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                // The original host becomes the first path segment: host h with file /p?q is
                // fetched from the local server as /h/p?q, which is the form the assertions match.
                return new URL("http", loopback.getHostAddress(), server.getAddress().getPort(),
                        "/" + u.getHost() + u.getFile()).openConnection();
            }
        });
    }

    /**
     * Matches only an event that has a parameter on both sides. The surrounding & keep "launch1"
     * from matching "launch10", and an event sent as the last parameter would never match.
     */
    private static String sent(String event) {
        for (String request : requests) {
            if (request.contains("&event=" + event + "&")) {
                return request;
            }
        }
        return null;
    }

    /**
     * Requests arrive asynchronously, so this polls while idling the main looper and fails after
     * about 10 s.
     */
    private static String awaitSent(String event) {
        TestSupport.waitFor(() -> sent(event) != null);
        return sent(event);
    }

    private static SharedPreferences trackingPrefs() {
        return TestSupport.app().getSharedPreferences("com.obnevex.v2.playerprefs", Context.MODE_PRIVATE);
    }

    private static String appLog(String contains) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppLog")) {
            if (item.msg.contains(contains)) {
                return item.msg;
            }
        }
        return null;
    }

    @Test
    public void trackUnitySendsTheGetWithInstallIdAndLaunchCount() {
        SggTalraTorApp.trackUnity("level_start");
        String id = trackingPrefs().getString("install_id_v2", null);
        String request = awaitSent("level_start");
        // The app's own tracker sends build=1 and the stored install id first, and the package
        // name and a launch count of 0 last.
        assertTrue(request, request.startsWith("GET /api.dev.funnel.example/ChinaAndroidLaunchFunnel?build=1&id=" + id + "&"));
        assertTrue(request, request.endsWith("&packageName=com.obnevex&launchCount=0"));
    }

    @Test
    public void launchCountGrowsAcrossLaunchesWithTheSameInstallId() {
        String id = trackingPrefs().getString("install_id_v2", null);
        // Each new SggTracking that initializes on the same preferences counts as one launch: the
        // first sends launchCount=1 and the second 2, while the id stays the one stored when the
        // app started.
        for (int launch = 1; launch <= 2; launch++) {
            SggTracking tracking = new SggTracking(TestSupport.app());
            tracking.initialize();
            tracking.track("launch" + launch);
            String request = awaitSent("launch" + launch);
            assertTrue(request, request.contains("&id=" + id + "&"));
            assertTrue(request, request.endsWith("&launchCount=" + launch));
        }
    }

    @Test
    public void failedTrackingInitSendsNothing() {
        // An install id without a launch count fails initialize.
        trackingPrefs().edit().remove("install_launch_count").commit();
        // With the count removed, initialize fails, and track must then drop the event instead of
        // sending it.
        SggTracking tracking = new SggTracking(TestSupport.app());
        tracking.initialize();
        tracking.track("lost");
        // Requests go out one after another, so "lost" would arrive before "after".
        SggTalraTorApp.trackUnity("after");
        awaitSent("after");
        assertNull(sent("lost"));
    }

    @Test
    public void oceanEngineInitFailsWithoutMetaDataThenSucceedsOnce() {
        // Clears the meta-data in Robolectric's package info so that oceanEngineInit cannot read
        // its settings. The saved Bundle is put back afterwards.
        ApplicationInfo info = shadowOf(TestSupport.app().getPackageManager())
                .getInternalMutablePackageInfo("com.obnevex").applicationInfo;
        Bundle metaData = info.metaData;
        info.metaData = null;
        // Any result other than "ok" counts as a failure, and a failed init must not log an AppLog
        // init line.
        String failure = SggTalraTorApp.oceanEngineInit();
        assertNotEquals("ok", failure);
        assertNull(appLog("init "));

        info.metaData = metaData;
        // A failed init does not block a later one. The first success returns "ok", a repeat
        // returns "already_initialized", and the logged init line carries the aid and channel
        // expected once the meta-data is back.
        assertEquals("ok", SggTalraTorApp.oceanEngineInit());
        assertEquals("already_initialized", SggTalraTorApp.oceanEngineInit());
        String init = appLog("init ");
        assertTrue(init, init.contains("aid=100001 channel=official") && init.contains("oaid=true"));
    }

    @Test
    public void oceanEngineCallsReachAppLogWithTheirValues() throws Exception {
        // Init must succeed first. Each later call is checked only by a log substring, and the
        // user id set here must show up on the following event line.
        assertEquals("ok", SggTalraTorApp.oceanEngineInit());
        SggTalraTorApp.setOceanEngineUniqueUserId("player-7");
        SggTalraTorApp.trackOceanEngineEvent("tutorial_done");
        SggTalraTorApp.trackOceanEngineAddiction("time_over");
        // The amount 600 is logged unchanged as currency_amount, with content_num 1, currency CNY
        // and is_success true fixed in the purchase JSON.
        SggTalraTorApp.trackOceanEnginePayment("gem_pack", "Gems", "order-42", 600);
        SggTalraTorApp.trackOceanEngineRegister("wechat3");

        assertTrue(appLog("setUserUniqueID player-7") != null);
        assertTrue(appLog("event tutorial_done null user=player-7") != null);
        assertTrue(appLog("event game_addiction {\"origin_event\":\"time_over\"}") != null);
        String purchase = appLog("event purchase ");
        assertTrue(purchase, purchase.contains("\"content_type\":\"IAP\",\"content_name\":\"gem_pack\",\"content_id\":\"Gems\","
                + "\"content_num\":1,\"payment_channel\":\"order-42\",\"currency\":\"CNY\",\"is_success\":true,\"currency_amount\":600"));
        assertTrue(appLog("event register {\"method\":\"wechat3\",\"is_success\":true}") != null);
    }
}
