package com.talrator.mysdk.api;

import android.app.Activity;

import com.talrator.mysdk.api.login.LoginInfo;
import com.talrator.mysdk.api.login.LoginState;
import com.talrator.mysdk.api.login.LoginStateListener;
import com.talrator.mysdk.core.app.MainActivityExecutor;
import com.talrator.mysdk.core.login.LoginManager;

/**
 * Provides Login-related APIs
 */
public final class Login {

    private Login() {
    }

    /**
     * Call this method to initiate a new login during the game.
     *
     */
    public static void doLogin() {
        // Passes true, while the login started during MySDK.initialize passes false.
        LoginManager.INSTANCE.doLogin(true);
    }

    /**
     * Call this method to initiate logout.
     *
     */
    public static void doLogout() {
        LoginManager.INSTANCE.doLogout();
    }

    /**
     * Returns current login info.
     *
     * @return The login info object
     */
    public static LoginInfo getLoginInfo() {
        return LoginManager.INSTANCE.getLoginInfo();
    }

    /**
     * Check if login is supported during game
     *
     * @return true if login is supported
     */
    public static boolean isInGameLoginSupported() {
        return LoginManager.INSTANCE.isInGameLoginSupported();
    }

    /**
     * Sets {@link LoginStateListener} to receive login state updates
     *
     * @param listener the listener, notified on the UI thread of the main activity
     */
    public static void registerLoginStateListener(final LoginStateListener listener) {
        // Each call registers a new wrapper that re-posts every state change onto the main
        // activity's UI thread. Registering the same listener twice yields two separate wrappers.
        LoginManager.INSTANCE.registerLoginStateListener(new LoginStateListener() {
            @Override
            public void onLoginStateChanged(final LoginState loginState) {
                MainActivityExecutor.INSTANCE.executeInMainActivity(new MainActivityExecutor.Task() {
                    @Override
                    public void execute(Activity activity) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onLoginStateChanged(loginState);
                            }
                        });
                    }
                });
            }
        });
    }
}
