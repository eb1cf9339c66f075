/*
 * Runs the game's startup sequence and reports one init result code to the caller's listener.
 * initialize records privacy-policy acceptance and, if the stored setting asks for it, runs an
 * update check behind a spinner. With no update, doInitialize waits for the session to be
 * initialized, tryToLogin makes sure the player is logged in, and startAntiAddictionSession maps
 * the anti-addiction outcome onto MySDKInitResultCode. Each step runs only after the previous
 * one's callback fires. State is shared through the singleton managers rather than held here. When
 * an update is found, the update dialog is shown and no result is reported on that path.
 */
package com.talrator.mysdk.api;

import android.app.Activity;
import android.content.SharedPreferences;

import com.talrator.mysdk.api.analytics.AnalyticsEvent;
import com.talrator.mysdk.api.login.LoginInfo;
import com.talrator.mysdk.api.login.LoginState;
import com.talrator.mysdk.api.login.LoginStateListener;
import com.talrator.mysdk.core.analytics.AnalyticsManager;
import com.talrator.mysdk.core.antiaddiction.AntiAddictionCallback;
import com.talrator.mysdk.core.antiaddiction.AntiAddictionManager;
import com.talrator.mysdk.core.app.ForegroundActivityExecutor;
import com.talrator.mysdk.core.data.sharedpreferences.PrefProvider;
import com.talrator.mysdk.core.features.update.UpdateData;
import com.talrator.mysdk.core.features.update.UpdateDialog;
import com.talrator.mysdk.core.features.update.UpdateManager;
import com.talrator.mysdk.core.log.Logger;
import com.talrator.mysdk.core.login.LoginManager;
import com.talrator.mysdk.core.privacypolicy.PrivacyPolicyManager;
import com.talrator.mysdk.core.session.SessionInitManager;
import com.talrator.mysdk.core.settings.Config;
import com.talrator.mysdk.core.ui.floatview.SpinningFloatView;

import java.util.HashMap;

public class MySDK {


    /**
     * Package-private static logger shared by all the init-path callbacks, which log under the
     * "MySDK_Common" tag.
     */
    static Logger logger = Logger.getLogger(MySDK.class);

    /**
     * Private constructor, so MySDK is used only through its static methods.
     */
    private MySDK() {
    }

    /**
     * MySDK Initialization result
     */
    public enum MySDKInitResultCode {

        /**
         * Initialized successfully
         */
        SUCCESS(0),
        /**
         * RID check required
         */
        RID_CHECK_REQUIRED(1),
        /**
         * Time over, apply time limit
         */
        TIME_OVER(5),
        /**
         * Anti-addiction rules prevent further playing
         */
        DISALLOWED_TIME(6),
        /**
         * something went wrong, maybe retry?
         */
        GENERAL_ERROR(40);

        /**
         * Numeric code exposed through getResultCode. The values are not consecutive: 0, 1, 5, 6
         * and 40.
         */
        private final int resultCode;

        private MySDKInitResultCode(int resultCode) {
            this.resultCode = resultCode;
        }

        public int getResultCode() {
            return resultCode;
        }

        @Override
        public String toString() {
            // Combines the number and constant name, for example GENERAL_ERROR prints as "40 -
            // GENERAL_ERROR".
            return resultCode + " - " + name();
        }
    }

    /**
     * Receives the result chosen in doInitialize, tryToLogin or startAntiAddictionSession. Every
     * reported result is delivered through onResult.
     */
    public static interface MySDKInitCompletionListener {

        /**
         * Called by the SDK when initialization has finalized
         *
         * @param resultCode - The initialization result
         */
        void onResult(MySDKInitResultCode resultCode);

    }

    /**
     * Call this method to initialize your game and trigger initialisation of MySDK and login
     * services.
     * <p/>
     * Typical use of this method is to place the initialize call right after splash screen
     * has been shown or after any such point that the game is ready to continue to the main menu.
     * This step is necessary in order to finalize MySDK initialization and before
     * other SDK methods can be used.
     *
     * @param listenerToCall the listener that receives the initialization result
     */
    public static void initialize(MySDKInitCompletionListener listenerToCall) {

        // Acceptance is stored before any branching, so it is set even when the update path stops
        // initialization.
        PrivacyPolicyManager.INSTANCE.setPpAndTosAccepted();
        SharedPreferences prefs = PrefProvider.INSTANCE.getPrefs();
        // The stored flag falls back to the Config default when the key is absent. The cast
        // requires that default to be a Boolean; a null default would fail when unboxed.
        boolean doUpdateCheck = prefs.getBoolean(Config.CHECK_FOR_UPDATES.key(), (Boolean) Config.CHECK_FOR_UPDATES.defValue());
        if (doUpdateCheck) {
            checkUpdate(listenerToCall);
        } else {
            doInitialize(listenerToCall);
        }
    }

    /**
     * The spinner is shown before the asynchronous check, and each callback dismisses it before
     * moving on.
     */
    private static void checkUpdate(final MySDKInitCompletionListener listenerToCall) {
        SpinningFloatView.INSTANCE.show();

        UpdateManager.INSTANCE.checkForUpdate(new UpdateManager.UpdateCheckCallback() {
            @Override
            public void onFailure(int errorCode, String errorMessage) {
                // No update is logged at info level and every other code as an error; both continue
                // with initialization.
                if (errorCode == UpdateManager.ERROR_NO_UPDATE) {
                    logger.i("MySDK_Common", "Update check: " + errorMessage);
                } else {
                    logger.e("MySDK_Common", "Update check failed, error code: " + errorCode + "(" + errorMessage + ")");
                }
                // Dismissed before continuing, so the spinner does not stay over the login or
                // session UI that follows.
                SpinningFloatView.INSTANCE.dismiss();
                doInitialize(listenerToCall);
            }

            @Override
            public void onSuccess(final UpdateData updateData) {
                logger.i("MySDK_Common", "New update found, showing update dialog. UpdateData: " + updateData.toString());
                // Records that startup reached the update dialog, as state "update-dialog" under
                // the "SPLASH" event.
                AnalyticsManager.INSTANCE.notifyEvent(new AnalyticsEvent("SPLASH", "mysdk", new HashMap<String, Object>() {{
                    put("state", "update-dialog");
                }}));

                SpinningFloatView.INSTANCE.dismiss();
                // Initialization stops here. The dialog needs a foreground activity, and
                // listenerToCall is not called on this path.
                ForegroundActivityExecutor.INSTANCE.executeInActivity(new ForegroundActivityExecutor.Task() {
                    @Override
                    public void execute(Activity activity) {
                        UpdateDialog.showUpdateDialog(activity, updateData);
                    }
                });
            }
        });
    }

    private static void doInitialize(final MySDKInitCompletionListener listenerToCall) {
        // The session state decides whether to start session initialization first or go straight
        // to login.
        SessionInitManager.State sessionInitState = SessionInitManager.INSTANCE.getState();

        switch (sessionInitState) {
            case UNINITIALIZED:
                // The listener is registered before initializeSession is scheduled, so a
                // notification cannot arrive before anyone is listening.
                SessionInitManager.INSTANCE.registerSessionInitListener(new SessionInitManager.SessionInitListener() {
                    // Removed on the first notification, like tryToLogin's login listener, so
                    // one initialize call delivers at most one result.
                    @Override
                    public void onSessionInit() {
                        SessionInitManager.INSTANCE.unregisterSessionInitListener(this);
                        tryToLogin(listenerToCall);
                    }

                    @Override
                    public void onFailure() {
                        SessionInitManager.INSTANCE.unregisterSessionInitListener(this);
                        logger.d("MySDK_Common", "Init result: GENERAL_ERROR --> Something went wrong, maybe retry?");
                        listenerToCall.onResult(MySDKInitResultCode.GENERAL_ERROR);
                    }
                });

                // Session initialization needs an Activity, so it runs through the foreground
                // activity executor.
                ForegroundActivityExecutor.INSTANCE.executeInActivity(new ForegroundActivityExecutor.Task() {
                    @Override
                    public void execute(Activity activity) {
                        SessionInitManager.INSTANCE.initializeSession(activity);
                    }
                });
                break;
            // A session that is already initialized skips straight to the login step.
            case INITIALIZED:
                tryToLogin(listenerToCall);
                break;
            // Any other session state registers nothing and reports no result from this call.
            default:
                break;
        }
    }

    private static void startAntiAddictionSession(final MySDKInitCompletionListener listenerToCall) {
        // Passes the current login data, so this must run after login has succeeded. Each
        // anti-addiction result maps to the init code of the same name, for example TIME_OVER
        // becomes MySDKInitResultCode.TIME_OVER (code 5).
        AntiAddictionManager.INSTANCE.startAntiAddictionSession(LoginManager.INSTANCE.getLoginData(), new AntiAddictionCallback() {
            @Override
            public void onResult(AntiAddictionCallback.ResultCode result) {

                switch (result) {
                    case SUCCESS:
                        logger.d("MySDK_Common", "Init result: SUCCESS --> Check if OK to start the game ( AntiAddiction.requestGameStart )");
                        listenerToCall.onResult(MySDKInitResultCode.SUCCESS);
                        break;
                    case RID_CHECK_REQUIRED:
                        logger.d("MySDK_Common", "Init result: RID_CHECK_REQUIRED --> Show RID dialog to player, get name and rin, and check them ( AntiAddiction.checkRid ) ");
                        listenerToCall.onResult(MySDKInitResultCode.RID_CHECK_REQUIRED);
                        break;
                    case TIME_OVER:
                        logger.d("MySDK_Common", "Init result: TIME_OVER --> Show time over dialog to player, prevent further playing");
                        listenerToCall.onResult(MySDKInitResultCode.TIME_OVER);
                        break;
                    case DISALLOWED_TIME:
                        logger.d("MySDK_Common", "Init result: DISALLOWED_TIME --> Show disallowed time dialog to player, prevent further playing");
                        listenerToCall.onResult(MySDKInitResultCode.DISALLOWED_TIME);
                        break;
                    case GENERAL_ERROR:
                        logger.d("MySDK_Common", "Init result: GENERAL_ERROR --> Something went wrong, maybe retry?");
                        listenerToCall.onResult(MySDKInitResultCode.GENERAL_ERROR);
                        break;
                }
            }
        });
    }

    /**
     * A player who is already logged in goes straight to the anti-addiction step without
     * triggering a new login.
     */
    private static void tryToLogin(final MySDKInitCompletionListener listenerToCall) {
        LoginInfo loginInfo = LoginManager.INSTANCE.getLoginInfo();

        if (loginInfo.getLoginState() == LoginState.LOGGED_IN) {
            startAntiAddictionSession(listenerToCall);
        } else {
            LoginManager.INSTANCE.registerLoginStateListener(new LoginStateListener() {
                @Override
                public void onLoginStateChanged(LoginState loginState) {
                    // The listener removes itself on the first state change, whatever that state
                    // is. Only LOGGED_IN, LOGIN_FAILED and LOGIN_CANCELED lead to an outcome; any
                    // other first state ends the flow silently.
                    LoginManager.INSTANCE.unregisterLoginStateListener(this);
                    switch (loginState) {
                        case LOGGED_IN:
                            startAntiAddictionSession(listenerToCall);
                            break;
                        case LOGIN_FAILED:
                        case LOGIN_CANCELED:
                            // A failed login and a canceled login are both reported as
                            // GENERAL_ERROR (code 40).
                            logger.d("MySDK_Common", "Init result: GENERAL_ERROR --> Something went wrong, maybe retry?");
                            listenerToCall.onResult(MySDKInitResultCode.GENERAL_ERROR);
                            break;
                    }
                }
            });

            // If we need to login, trigger a login with the listener registered above
            LoginManager.INSTANCE.doLogin(false);
        }
    }
}
