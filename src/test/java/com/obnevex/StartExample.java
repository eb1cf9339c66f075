package com.obnevex;

import com.talrator.mysdk.core.app.MainActivityExecutor;
import com.talrator.mysdk.core.login.LoginManager;
import com.talrator.mysdk.core.login.LoginSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * Starts the app under Robolectric as its host would (README: "Start the app"): Robolectric
 * creates SggTalraTorApp from the manifest, then a plain activity is started as the game's main
 * activity, and what ran is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() {
        System.out.println("Application: " + TestSupport.app().getClass().getName());
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MySDK_Common")) {
            System.out.println("  " + item.msg);
        }
        List<LoginSystem> systems = ReflectionHelpers.getField(LoginManager.INSTANCE, "loginSystemList");
        for (LoginSystem system : systems) {
            System.out.println("Login system registered: " + system.getName());
        }
        System.out.println("OAID system registered: "
                + ReflectionHelpers.getField(com.talrator.mysdk.core.analytics.oaid.OaidManager.INSTANCE, "oaidSystem"));
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Sgg")) {
            System.out.println("  tracking: " + item.msg);
        }
        TestSupport.startMainActivity();
        System.out.println("Main activity resumed: " + MainActivityExecutor.INSTANCE.getActivity());
        System.out.println("App started.");
    }
}
