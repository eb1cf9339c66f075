/*
 * Drives the startup funnel through its dialogs as a player would: refusing and then accepting the
 * privacy policy, a forced update offer, backing out of the login chooser, a debug dialog and the
 * identity check. FunnelGameStartTest also uses the static dialog and identify helpers. Every step
 * waits by polling the shown dialogs, then clicks the dialog that the previous step caused to
 * appear.
 */
package com.talrator.mysdk.core;

import static com.obnevex.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import com.obnevex.TestSupport;
import com.talrator.backend.BackendStandIn;
import com.talrator.mysdk.api.Features;
import com.talrator.mysdk.api.MySDK;
import com.talrator.mysdk.api.features.privacypolicy.PostPrivacyPolicyProcessListener;
import com.talrator.mysdk.core.antiaddiction.AntiAddictionAlertDialog;
import com.talrator.mysdk.core.antiaddiction.rid.RidCheckDialog;
import com.talrator.mysdk.core.data.sharedpreferences.PrefProvider;
import com.talrator.mysdk.core.login.LoginManager;
import com.talrator.mysdk.core.login.LoginTestBase;
import com.talrator.mysdk.core.login.multilogin.MultiLoginChoiceDialog;
import com.talrator.mysdk.core.privacypolicy.PrivacyPolicyManager;
import com.talrator.mysdk.core.settings.Config;
import com.talrator.mysdk.core.ui.dialog.CustomMsgDialog;
import com.talrator.mysdk.core.ui.dialog.CustomOptionDialog;
import com.talrator.mysdk.core.util.apkinstall.ApkDownloadActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class StartupChainTest {
    private BackendStandIn backend;

    @After
    public void stopBackend() {
        if (backend != null) {
            backend.stop();
        }
    }

    /** Waits for a showing dialog of the type with the title (0: any); the latest wins. */
    static <T extends Dialog> T dialog(Class<T> type, int title) {
        // Every poll scans all shown dialogs and keeps the last match, so when an older dialog of
        // the same type is still showing, the newest one is returned.
        final Dialog[] found = new Dialog[1];
        waitFor(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                // A title of 0 matches any dialog of the type. Otherwise the dialog's
                // my_dialog_title view must hold exactly that string resource, so title matching
                // needs a dialog that has this view.
                if (type.isInstance(d) && d.isShowing() && (title == 0 || TestSupport.app().getString(title)
                        .equals(((TextView) d.findViewById(R.id.my_dialog_title)).getText().toString()))) {
                    found[0] = d;
                }
            }
            return found[0] != null;
        });
        return type.cast(found[0]);
    }

    /** Enters a valid name and ID in the identity dialog and confirms the completion dialog. */
    static void identify() {
        // The identified-title alert must appear after confirming, so an identity the check
        // rejects makes the wait time out.
        RidCheckDialog rid = dialog(RidCheckDialog.class, 0);
        ((EditText) rid.findViewById(R.id.my_aa_rid_name)).setText("Zhang San");
        ((EditText) rid.findViewById(R.id.my_aa_rid_number)).setText("11010519491231002X");
        rid.findViewById(R.id.my_aa_rid_confirm).performClick();
        dialog(AntiAddictionAlertDialog.class, R.string.my_aa_identified_title).confirmBtn.performClick();
    }

    @Test
    public void privacyRefusalClosesAcceptanceIsStoredAndHeardThenAnUpdateIsForced() throws Exception {
        Activity game = TestSupport.startMainActivity();
        // No completion is passed, because this test never reaches game start.
        new MySDKFunnel(null).launchFunnel(game);
        CustomOptionDialog pp = dialog(CustomOptionDialog.class, R.string.my_pp_dialog_title);
        // The privacy dialog cannot be cancelled. Refusing it must both finish the game activity
        // and kill the process.
        assertFalse(shadowOf(pp).isCancelable());
        pp.negativeButton.performClick();
        assertTrue(game.isFinishing() && ShadowProcess.wasKilled(android.os.Process.myPid()));

        final int[] heard = new int[1];
        // Counts notifications. After unregistering, setPpAndTosAccepted must not reach the
        // listener, so the count stays 1.
        PostPrivacyPolicyProcessListener listener = () -> heard[0]++;
        Features.PrivacyPolicy.registerPostPrivacyPolicyProcessListener(listener);
        game = TestSupport.startMainActivity();
        Features.PrivacyPolicy.showPrivacyPolicyDialog();
        dialog(CustomOptionDialog.class, R.string.my_pp_dialog_title).positiveButton.performClick();
        assertTrue(PrivacyPolicyManager.INSTANCE.isPpTosAccepted());
        Features.PrivacyPolicy.unregisterPostPrivacyPolicyProcessListener(listener);
        PrivacyPolicyManager.INSTANCE.setPpAndTosAccepted();
        assertEquals(1, heard[0]);

        // version_code 2 is newer than the installed build, so the funnel shows the update dialog,
        // and accepting it starts ApkDownloadActivity.
        File offer = File.createTempFile("update", ".json");
        Files.write(offer.toPath(), "{\"version_code\":2,\"file_url\":\"file:/u.apk\"}".getBytes());
        // Using a file URI as UPDATE_URL lets the update check read the offer without a server.
        PrefProvider.INSTANCE.getPrefs().edit().putString(Config.UPDATE_URL.key(), offer.toURI() + "").commit();
        new MySDKFunnel(null).launchFunnel(game);
        dialog(CustomOptionDialog.class, R.string.my_update_dialog_title).positiveButton.performClick();
        assertEquals(ApkDownloadActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void funnelLogsInAgainAfterBackOnTheChooserReachesGameStartOnceAndInitializeSucceeds() throws Exception {
        backend = TestSupport.startBackend();
        TestSupport.useBroker();
        // These settings make the debug dialog checked below appear after login.
        PrefProvider.INSTANCE.getPrefs().edit().putString(Config.TARGET_LOCATION.key(), "test")
                .putBoolean(Config.SHOW_DEBUG_DIALOG.key(), true).commit();
        Activity game = TestSupport.startMainActivity();
        final int[] complete = new int[1];
        new MySDKFunnel(() -> complete[0]++).launchFunnel(game);
        dialog(CustomOptionDialog.class, R.string.my_pp_dialog_title).positiveButton.performClick();
        // Backing out of the chooser brings up the login dialog, and confirming it reopens the
        // chooser, where aurora is picked.
        dialog(MultiLoginChoiceDialog.class, 0).onBackPressed();
        dialog(CustomMsgDialog.class, R.string.my_login_dialog_title).confirmBtn.performClick();
        LoginTestBase.choose(R.string.my_login_system_aurora);

        CustomMsgDialog debug = dialog(CustomMsgDialog.class, R.string.my_debug_dialog_title);
        // The debug message must include the player id of the login that just succeeded.
        assertTrue(debug.msgTextView.getText().toString().contains(LoginManager.INSTANCE.getLoginInfo().getPlayerID()));
        debug.confirmBtn.performClick();

        identify();
        waitFor(() -> complete[0] > 0);
        assertEquals(1, complete[0]);
        // Once the funnel completes, no dialog may still be showing.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse(d.isShowing());
        }

        final Object[] result = new Object[1];
        // After the funnel, initialize on the already connected SDK reports SUCCESS.
        MySDK.initialize(code -> result[0] = code);
        waitFor(() -> result[0] != null);
        assertEquals(MySDK.MySDKInitResultCode.SUCCESS, result[0]);
    }
}
