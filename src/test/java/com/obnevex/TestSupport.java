/*
 * Static helpers that the tests share: the Robolectric application cast to SggTalraTorApp, the
 * broker URI, a started backend, a blank main activity, polling and the latest dialog. useBroker
 * and startMainActivity write settings into PrefProvider's preferences, so the app must already
 * exist and later reads in the same test see the new values.
 */
package com.obnevex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import com.talrator.backend.BackendStandIn;
import com.talrator.mysdk.core.data.sharedpreferences.PrefProvider;
import com.talrator.mysdk.core.settings.Config;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

/** Shared test helpers: the app, the broker, the backend stand-in and a plain main activity. */
public final class TestSupport {
    /** The game's main activity in tests. */
    public static class GameActivity extends Activity {
    }

    private TestSupport() {
    }

    public static SggTalraTorApp app() {
        return (SggTalraTorApp) RuntimeEnvironment.getApplication();
    }

    /**
     * The mqtt.uri system property overrides the local default broker, which lets a run point at
     * another broker without code changes.
     */
    public static String brokerUri() {
        return System.getProperty("mqtt.uri", "tcp://localhost:1883");
    }

    public static void useBroker() {
        PrefProvider.INSTANCE.getPrefs().edit().putString(Config.MQTT_SERVER_URI.key(), brokerUri()).commit();
    }

    public static BackendStandIn startBackend() throws Exception {
        BackendStandIn backend = new BackendStandIn(brokerUri());
        backend.start();
        return backend;
    }

    public static Activity startMainActivity() {
        // Stores GameActivity as the main activity before launching it, so code that reads this
        // setting recognizes it. setup() takes the activity through create, start and resume.
        PrefProvider.INSTANCE.getPrefs().edit().putString(Config.MAIN_ACTIVITY.key(), GameActivity.class.getName()).commit();
        return Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    /**
     * Checks the condition, then idles the main looper so posted work runs, then sleeps 20 ms. It
     * fails once more than 10 s have passed with the condition still false.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met within 10 s");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }
}
