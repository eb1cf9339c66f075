/*
 * Runs the startup funnel against a backend whose game-start topic first answers an error, then
 * asks for an identity check, then allows the game. It checks that the completion callback runs
 * exactly once. A later explicit login must then leave no dialog showing. The backend is started
 * inside the test and stopped after it.
 */
package com.talrator.mysdk.core;

import static com.obnevex.TestSupport.waitFor;
import static com.talrator.mysdk.core.StartupChainTest.dialog;
import static com.talrator.mysdk.core.StartupChainTest.identify;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import com.obnevex.TestSupport;
import com.talrator.backend.BackendStandIn;
import com.talrator.mysdk.api.Login;
import com.talrator.mysdk.api.login.LoginState;
import com.talrator.mysdk.core.login.LoginTestBase;
import com.talrator.mysdk.core.ui.dialog.CustomMsgDialog;
import com.talrator.mysdk.core.ui.dialog.CustomOptionDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Its own class: the funnel's login and anti-addiction state lives in singletons. */
@RunWith(RobolectricTestRunner.class)
public class FunnelGameStartTest {
    private BackendStandIn backend;

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void gameStartErrorLogsInOnceMoreAndAnIdentityCheckAtGameStartLeadsOnToGameStart() throws Exception {
        backend = TestSupport.startBackend();
        TestSupport.useBroker();
        // Game start answers an error, then asks for the identity check, then allows the game.
        final List<String> gameStarts = new ArrayList<>(Arrays.asList("error", "RID_CHECK_REQUIRED", "GAME_START_ALLOWED"));
        backend.on("antiaddiction/v1/game-start", request -> {
            // Each game-start request takes the next scripted answer in order; a fourth request
            // would find the list empty and throw inside the handler.
            String result = gameStarts.remove(0);
            if (result.equals("error")) {
                request.error("unavailable");
            } else {
                request.reply("antiaddiction-status", new JSONObject().put("result", result));
            }
        });
        Activity game = TestSupport.startMainActivity();
        final int[] complete = new int[1];
        // The completion only counts its calls, so assertEquals(1) below catches both a missing
        // and a repeated completion.
        new MySDKFunnel(() -> complete[0]++).launchFunnel(game);
        dialog(CustomOptionDialog.class, R.string.my_pp_dialog_title).positiveButton.performClick();
        LoginTestBase.choose(R.string.my_login_system_aurora);
        identify();
        // The error from game start brings up the login dialog, and confirming it logs in once
        // more.
        dialog(CustomMsgDialog.class, R.string.my_login_dialog_title).confirmBtn.performClick();
        // The next game start answers RID_CHECK_REQUIRED, so the identity dialog comes back. The
        // third answer allows the game and completes the funnel.
        identify();
        waitFor(() -> complete[0] > 0);
        assertEquals(1, complete[0]);

        // A later login checks the player again once: a second check would find the first busy.
        final List<LoginState> states = new ArrayList<>();
        // The listener is registered before doLogin so that the LOGGED_IN change is captured.
        Login.registerLoginStateListener(states::add);
        Login.doLogin();
        waitFor(() -> states.contains(LoginState.LOGGED_IN));
        // A final idle lets any dialog posted around LOGGED_IN show before the test checks that
        // none stays open.
        shadowOf(Looper.getMainLooper()).idle();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse(d.isShowing());
        }
    }
}
