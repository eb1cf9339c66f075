/*
 * Tests LoginManager choices that need no server session: the chooser's skip view, forced skip,
 * the chooser opened through Login.doLogin, a back press on the chooser, and an empty local player
 * id. startGame runs before each test. It opens the main activity and records every login state
 * into the inherited list, which expect compares in full.
 */
package com.talrator.mysdk.core.login;

import static com.talrator.mysdk.api.login.LoginState.LOGGED_IN;
import static com.talrator.mysdk.api.login.LoginState.LOGGED_OUT;
import static com.talrator.mysdk.api.login.LoginState.LOGIN_CANCELED;
import static com.talrator.mysdk.api.login.LoginState.LOGIN_FAILED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.obnevex.TestSupport;
import com.talrator.mysdk.api.Login;
import com.talrator.mysdk.core.R;
import com.talrator.mysdk.core.login.multilogin.MultiLoginChoiceDialog;
import com.talrator.mysdk.core.settings.Config;
import com.talrator.mysdk.core.ui.dialog.CustomOptionDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginManagerTest extends LoginTestBase {

    @Before
    public void startGame() {
        TestSupport.startMainActivity();
        Login.registerLoginStateListener(states::add);
    }

    @Test
    public void skipLogsInLocallyAndLogoutRenewsTheLocalId() {
        // With this flag set, the test can click the chooser's skip view, which logs in with the
        // local system.
        prefs().edit().putBoolean(Config.MULTILOGIN_SKIP_LOGIN.key(), true).commit();
        LoginManager.INSTANCE.doLogin(false);
        awaitDialog(MultiLoginChoiceDialog.class).findViewById(R.id.my_login_skip).performClick();
        expect(LOGGED_IN);
        // The local player id kept in prefs becomes the logged-in player id.
        String localId = prefs().getString(Config.LOCAL_PLAYER_ID.key(), null);
        assertEquals(localId, Login.getLoginInfo().getPlayerID());
        assertEquals(LocalLoginSystem.name, Login.getLoginInfo().getVendorName());

        Login.doLogout();
        // Here the negative button confirms the logout, which gives LOGGED_OUT.
        awaitDialog(CustomOptionDialog.class).negativeButton.performClick();
        expect(LOGGED_IN, LOGGED_OUT);
        // Logging out of the local system replaces the stored local player id.
        assertNotEquals(localId, prefs().getString(Config.LOCAL_PLAYER_ID.key(), null));
    }

    @Test
    public void forceSkipLoginLogsInLocally() {
        prefs().edit().putBoolean(Config.FORCE_SKIP_LOGIN.key(), true).commit();
        // No dialog is awaited: with forced skip, login goes straight to the local system.
        LoginManager.INSTANCE.doLogin(false);
        expect(LOGGED_IN);
        assertEquals(LocalLoginSystem.name, Login.getLoginInfo().getVendorName());
    }

    @Test
    public void inGameLoginNeverReusesALocalLogin() {
        prefs().edit().putString(Config.PREFERRED_LOGIN_SYSTEM.key(), LocalLoginSystem.name).commit();
        Login.doLogin();
        // Even with local preferred, Login.doLogin shows the chooser with skip hidden, and no
        // state is reported while it stays open.
        assertEquals(View.GONE, awaitDialog(MultiLoginChoiceDialog.class).findViewById(R.id.my_login_skip).getVisibility());
        assertTrue(states.isEmpty());
    }

    @Test
    public void closingTheChooserIsLoginCanceled() {
        Login.doLogin();
        // A back press on the chooser ends the attempt as LOGIN_CANCELED.
        awaitDialog(MultiLoginChoiceDialog.class).onBackPressed();
        expect(LOGIN_CANCELED);
    }

    @Test
    public void emptyPlayerIdFails() {
        // An empty stored local id makes the forced local login fail. It also leaves no login data
        // and removes the preferred system.
        prefs().edit().putBoolean(Config.FORCE_SKIP_LOGIN.key(), true).putString(Config.LOCAL_PLAYER_ID.key(), "").commit();
        LoginManager.INSTANCE.doLogin(false);
        expect(LOGIN_FAILED);
        assertNull(LoginManager.INSTANCE.getLoginData());
        assertNull(prefs().getString(Config.PREFERRED_LOGIN_SYSTEM.key(), null));
    }
}
