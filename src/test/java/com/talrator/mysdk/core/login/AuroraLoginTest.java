/*
 * Tests the aurora login system end to end against a live session. The player picks aurora in the
 * chooser and logs in. A second login reuses the stored token and ends with a new token but the
 * same player id. With several systems available, logout first shows a confirmation dialog, and
 * its positive button keeps the player logged in.
 */
package com.talrator.mysdk.core.login;

import static com.talrator.mysdk.api.login.LoginState.LOGGED_IN;
import static com.talrator.mysdk.api.login.LoginState.LOGOUT_CANCELED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.content.SharedPreferences;

import com.obnevex.TestSupport;
import com.talrator.mysdk.api.Login;
import com.talrator.mysdk.api.login.LoginInfo;
import com.talrator.mysdk.core.R;
import com.talrator.mysdk.core.data.sharedpreferences.PrefName;
import com.talrator.mysdk.core.ui.dialog.CustomOptionDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuroraLoginTest extends LoginTestBase {

    @Test
    public void auroraLogsInAgainOnARejectedTokenAndLogsOut() throws Exception {
        // The session must be initialized before login, since aurora logins go through the server.
        startSession();
        TestSupport.startMainActivity();
        Login.registerLoginStateListener(states::add);
        Login.doLogin();
        choose(R.string.my_login_system_aurora);
        expect(LOGGED_IN);
        LoginInfo first = Login.getLoginInfo();
        assertEquals("aurora", first.getVendorName());
        assertFalse(first.getPlayerID().isEmpty());
        SharedPreferences aurora = TestSupport.app().getSharedPreferences(PrefName.PREF_AURORA.getName(), Context.MODE_PRIVATE);
        // The token is read before the second login so the renewal can be checked; "" is only the
        // default when the key is missing.
        String token = aurora.getString("aurora_login_token", "");

        // The stored token is sent again: the server answers 9003, Aurora gets a new token itself.
        Login.doLogin();
        // expect compares the whole history, so the second login shows as a second LOGGED_IN.
        expect(LOGGED_IN, LOGGED_IN);
        assertNotEquals(token, aurora.getString("aurora_login_token", ""));
        // Token renewal keeps the identity: the player id is unchanged.
        assertEquals(first.getPlayerID(), Login.getLoginInfo().getPlayerID());

        // Several systems: logout asks first, and the positive button stays logged in.
        Login.doLogout();
        awaitDialog(CustomOptionDialog.class).positiveButton.performClick();
        // The positive button cancels the logout, so LOGOUT_CANCELED is added and no LOGGED_OUT
        // appears.
        expect(LOGGED_IN, LOGGED_IN, LOGOUT_CANCELED);
    }
}
