/*
 * Checks that a wechat3 login ends as LOGIN_CANCELED when the game's activity pauses and resumes
 * without any response from the app. The activity stands for the game's splash screen, and no
 * server session is started.
 */
package com.talrator.mysdk.core.login;

import static com.talrator.mysdk.api.login.LoginState.LOGIN_CANCELED;

import android.app.Activity;

import com.talrator.mysdk.core.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WeChatResumeTest extends LoginTestBase {
    /** The game's splash screen. */
    public static class MySplashActivity extends Activity {
    }

    @Test
    public void returningFromWeChatWithoutAnAnswerIsAUserCancel() {
        // setup creates, starts and resumes the activity, so it is in the foreground before login
        // begins.
        ActivityController<MySplashActivity> splash = Robolectric.buildActivity(MySplashActivity.class).setup();
        installWeChat();
        LoginManager.INSTANCE.registerLoginStateListener(states::add);
        LoginManager.INSTANCE.doLogin(false);
        choose(R.string.my_login_system_wechat3);
        // The pause and resume stand for leaving for the app and coming back without an answer.
        splash.pause().resume();
        expect(LOGIN_CANCELED);
    }
}
