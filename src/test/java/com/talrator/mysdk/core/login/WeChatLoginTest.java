/*
 * Tests the wechat3 login system. If the app is missing, choosing it shows a not-installed
 * message. Once the app is installed, choosing it launches the app, and a successful response logs
 * the player in and makes wechat3 preferred. Later logins go straight to it. A user cancel keeps
 * the preference, while an auth denial fails the login and clears it.
 */
package com.talrator.mysdk.core.login;

import static com.talrator.mysdk.api.login.LoginState.LOGGED_IN;
import static com.talrator.mysdk.api.login.LoginState.LOGIN_CANCELED;
import static com.talrator.mysdk.api.login.LoginState.LOGIN_FAILED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.obnevex.TestSupport;
import com.obnevex.wxapi.WXEntryActivity;
import com.talrator.mysdk.api.Login;
import com.talrator.mysdk.core.R;
import com.talrator.mysdk.core.settings.Config;
import com.talrator.mysdk.core.ui.dialog.CustomMsgDialog;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WeChatLoginTest extends LoginTestBase {

    /**
     * Builds a fresh entry activity and hands it a SendAuth response, as if the app had returned
     * with this error code and auth code.
     */
    private static void respond(int errCode, String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        Robolectric.buildActivity(WXEntryActivity.class).create().get().onResp(resp);
    }

    private static String preferred() {
        return prefs().getString(Config.PREFERRED_LOGIN_SYSTEM.key(), null);
    }

    @Test
    public void weChatNeedsItsAppAndKeepsThePreferenceOnlyOnACancel() throws Exception {
        startSession();
        TestSupport.startMainActivity();
        Login.registerLoginStateListener(states::add);
        Login.doLogin();
        choose(R.string.my_login_system_wechat3);
        // Without the app installed, choosing wechat3 shows a message dialog instead of starting a
        // login.
        CustomMsgDialog notInstalled = awaitDialog(CustomMsgDialog.class);
        assertEquals(TestSupport.app().getString(R.string.my_login_wechat_not_install_title), notInstalled.titleTextView.getText().toString());
        // The dialog is dismissed so the next awaitDialog waits for the new chooser rather than
        // returning this one.
        notInstalled.dismiss();

        installWeChat();
        Login.doLogin();
        choose(R.string.my_login_system_wechat3);
        // Choosing wechat3 starts an activity in the app's package.
        assertEquals("com.tencent.mm", shadowOf(TestSupport.app()).getNextStartedActivity().getComponent().getPackageName());
        respond(BaseResp.ErrCode.ERR_OK, "code-1");
        expect(LOGGED_IN);
        assertEquals("wechat3", Login.getLoginInfo().getVendorName());

        // Now preferred: doLogin goes straight to WeChat.
        Login.doLogin();
        // No chooser is needed because wechat3 is now preferred.
        respond(BaseResp.ErrCode.ERR_USER_CANCEL, null);
        expect(LOGGED_IN, LOGIN_CANCELED);
        assertEquals("wechat3", preferred());
        Login.doLogin();
        respond(BaseResp.ErrCode.ERR_AUTH_DENIED, null);
        expect(LOGGED_IN, LOGIN_CANCELED, LOGIN_FAILED);
        // An auth denial, unlike a cancel, removes the preferred system.
        assertNull(preferred());
    }
}
