/*
 * Shared helpers for login tests. states collects every LoginState a test's listener reports, and
 * expect waits for it, then compares it exactly. startSession connects to the broker and backend
 * and waits for session init. stopBackend only stops a backend that was started. awaitDialog and
 * choose drive dialogs through the latest dialog that TestSupport reports.
 */
package com.talrator.mysdk.core.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obnevex.TestSupport;
import com.talrator.backend.BackendStandIn;
import com.talrator.mysdk.api.login.LoginState;
import com.talrator.mysdk.core.R;
import com.talrator.mysdk.core.data.sharedpreferences.PrefProvider;
import com.talrator.mysdk.core.login.multilogin.MultiLoginChoiceDialog;
import com.talrator.mysdk.core.session.SessionInitManager;

import org.junit.After;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Login test helpers: server session, login states seen, dialogs. */
public abstract class LoginTestBase {
    /**
     * A copy-on-write list, so waitFor can read it while callbacks append without a
     * ConcurrentModificationException.
     */
    final List<LoginState> states = new CopyOnWriteArrayList<>();
    private BackendStandIn backend;

    void startSession() throws Exception {
        TestSupport.useBroker();
        backend = TestSupport.startBackend();
        SessionInitManager.INSTANCE.initializeSession(TestSupport.app());
        // Login calls that need the server rely on the session being INITIALIZED first.
        TestSupport.waitFor(() -> SessionInitManager.INSTANCE.getState() == SessionInitManager.State.INITIALIZED);
    }

    @After
    public void stopBackend() {
        // Null when the test never called startSession.
        if (backend != null) {
            backend.stop();
        }
    }

    void expect(LoginState... expected) {
        // Waits only for the count; any extra or out-of-order state then fails the exact list
        // comparison.
        TestSupport.waitFor(() -> states.size() >= expected.length);
        assertEquals(Arrays.asList(expected), states);
    }

    static SharedPreferences prefs() {
        return PrefProvider.INSTANCE.getPrefs();
    }

    static void installWeChat() {
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        // Registers the package in Robolectric's package manager shadow, so code that queries
        // installed packages finds it.
        shadowOf(TestSupport.app().getPackageManager()).installPackage(weChat);
    }

    static <T extends Dialog> T awaitDialog(Class<T> type) {
        // The latest dialog must be of the type and already showing; a created but hidden dialog
        // does not count.
        TestSupport.waitFor(() -> type.isInstance(TestSupport.latestDialog()) && TestSupport.latestDialog().isShowing());
        return type.cast(TestSupport.latestDialog());
    }

    /**
     * Clicks the chooser row whose text equals the given string resource. Every row is cast to
     * TextView, and fail is called if no row matches.
     */
    public static void choose(int label) {
        ViewGroup rows = awaitDialog(MultiLoginChoiceDialog.class).findViewById(R.id.my_login_rows);
        String text = TestSupport.app().getString(label);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView row = (TextView) rows.getChildAt(i);
            if (text.contentEquals(row.getText())) {
                row.performClick();
                return;
            }
        }
        fail("no row " + text);
    }
}
