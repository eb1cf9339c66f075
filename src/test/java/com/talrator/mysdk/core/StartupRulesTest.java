/*
 * Tests update offers, the APK download screen and recovery from a failed init. Each offer is a
 * JSON file in a JUnit temporary folder, and its file URI is stored as UPDATE_URL. check() runs
 * UpdateManager's callback-based check and waits for either outcome. The last test fails
 * initialize against a closed port, then starts the backend and retries from the funnel's network
 * error dialog.
 */
package com.talrator.mysdk.core;

import static com.obnevex.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.obnevex.TestSupport;
import com.talrator.backend.BackendStandIn;
import com.talrator.mysdk.api.Features;
import com.talrator.mysdk.api.MySDK;
import com.talrator.mysdk.api.login.LoginState;
import com.talrator.mysdk.core.data.sharedpreferences.PrefProvider;
import com.talrator.mysdk.core.features.update.UpdateData;
import com.talrator.mysdk.core.features.update.UpdateManager;
import com.talrator.mysdk.core.login.LoginManager;
import com.talrator.mysdk.core.settings.Config;
import com.talrator.mysdk.core.ui.dialog.CustomMsgDialog;
import com.talrator.mysdk.core.util.apkinstall.ApkDownloadActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class StartupRulesTest {
    private BackendStandIn backend;

    @After
    public void stopBackend() {
        if (backend != null) {
            backend.stop();
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Serves the text at the update URL (null: unset). */
    private void offer(String json) throws Exception {
        // A null json stores a null UPDATE_URL, which is how the unset case is tested.
        String url = null;
        if (json != null) {
            File file = tmp.newFile();
            Files.write(file.toPath(), json.getBytes("UTF-8"));
            url = file.toURI().toString();
        }
        PrefProvider.INSTANCE.getPrefs().edit().putString(Config.UPDATE_URL.key(), url).commit();
    }

    /**
     * Returns UpdateData on success or the Integer error code on failure. The wait times out if
     * neither callback runs.
     */
    private Object check() {
        final Object[] result = new Object[1];
        UpdateManager.INSTANCE.checkForUpdate(new UpdateManager.UpdateCheckCallback() {
            @Override
            public void onFailure(int errorCode, String errorMessage) {
                result[0] = errorCode;
            }

            @Override
            public void onSuccess(UpdateData updateData) {
                result[0] = updateData;
            }
        });
        waitFor(() -> result[0] != null);
        return result[0];
    }

    @Test
    public void onlyANewerVersionCodeIsAnUpdate() throws Exception {
        offer("{\"version_code\":2,\"file_url\":\"file:/u.apk\"}");
        // Version 2 is newer than the installed build, so the check succeeds and returns the
        // offered file URL.
        assertEquals("file:/u.apk", ((UpdateData) check()).getFileUrl());

        offer("{\"version_code\":1,\"file_url\":\"file:/u.apk\"}");
        // An offer that is not newer gives error code 1. Truncated JSON and an unset URL both give
        // 2.
        assertEquals(1, check());
        offer("{\"version_code\":");
        assertEquals(2, check());
        offer(null);
        assertEquals(2, check());
    }

    @Test
    public void featuresUpdateReportsAndInstallsOnlyANewerVersion() throws Exception {
        Activity game = TestSupport.startMainActivity();
        // Version 1 must be reported as not enforced and start nothing, and version 2 as enforced
        // with a start. Idling the game's looper lets posted work run before the started intent is
        // read.
        for (int version = 1; version <= 2; version++) {
            offer("{\"version_code\":" + version + ",\"file_url\":\"file:/u.apk\"}");
            final Boolean[] forced = new Boolean[1];
            Features.Update.checkUpdate(enforced -> forced[0] = enforced);
            waitFor(() -> forced[0] != null);
            Features.Update.updateVersion();
            shadowOf(game.getMainLooper()).idle();
            // getNextStartedActivity removes the intent it returns, so each round sees only its
            // own start.
            Intent started = shadowOf(game).getNextStartedActivity();
            assertEquals(version == 2, forced[0]);
            assertEquals(version == 2, started != null); // only ApkDownloadActivity may start
        }
    }

    @Test
    public void downloadScreenRetriesThenStartsTheInstaller() throws Exception {
        // The file does not exist yet, so the first download fails and the failure dialog opens.
        File apk = new File(tmp.getRoot(), "u.apk");
        Intent intent = new Intent(TestSupport.app(), ApkDownloadActivity.class)
                .putExtra("file_url", apk.toURI().toString()).putExtra("cancelable", false);
        ApkDownloadActivity activity = Robolectric.buildActivity(ApkDownloadActivity.class, intent).setup().get();
        CustomMsgDialog failed = StartupChainTest.dialog(CustomMsgDialog.class, R.string.my_apk_download_failed_title);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        // A single byte is enough to compare what the installer intent's URI serves with what was
        // written.
        byte[] content = {7};
        Files.write(apk.toPath(), content);
        // Retry runs now that the file exists. The wait uses peek, which leaves the intent in
        // place for getNextStartedActivity.
        failed.confirmBtn.performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The intent must be a VIEW of the APK MIME type, and reading its data URI through the
        // content resolver must give back the written bytes.
        assertEquals("application/vnd.android.package-archive", install.getType());
        try (InputStream in = TestSupport.app().getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(content, in.readAllBytes());
        }
    }

    @Test
    public void brokerDownFailsInitAndOffersRetryAndAFailedLoginOffersLogin() throws Exception {
        SharedPreferences prefs = PrefProvider.INSTANCE.getPrefs();
        // Nothing listens on port 1, so initialize ends with GENERAL_ERROR.
        prefs.edit().putString(Config.MQTT_SERVER_URI.key(), "tcp://localhost:1").commit();
        Activity game = TestSupport.startMainActivity();
        final Object[] result = new Object[1];
        MySDK.initialize(code -> result[0] = code);
        waitFor(() -> result[0] != null);
        assertEquals(MySDK.MySDKInitResultCode.GENERAL_ERROR, result[0]);

        // This funnel run shows the init network error dialog. The backend starts only after the
        // dialog appears, so only the retry can reach it.
        new MySDKFunnel(null).launchFunnel(game);
        CustomMsgDialog retry = StartupChainTest.dialog(CustomMsgDialog.class, R.string.my_label_dialog_init_network_error_title);
        backend = TestSupport.startBackend();
        TestSupport.useBroker();
        // Logins go local; an empty local player id fails them.
        prefs.edit().putBoolean(Config.FORCE_SKIP_LOGIN.key(), true).putString(Config.LOCAL_PLAYER_ID.key(), "").commit();
        // The retry now connects, and the forced local login with an empty id fails, so the login
        // dialog opens.
        retry.confirmBtn.performClick();

        CustomMsgDialog loginFailure = StartupChainTest.dialog(CustomMsgDialog.class, R.string.my_login_dialog_title);
        // With the empty local id removed, the login started by confirming the dialog can succeed.
        prefs.edit().remove(Config.LOCAL_PLAYER_ID.key()).commit();
        loginFailure.confirmBtn.performClick();
        waitFor(() -> LoginManager.INSTANCE.getLoginInfo().getLoginState() == LoginState.LOGGED_IN);
    }
}
