/*
 * Runs the startup sequence that must finish before the game may begin: privacy consent, an update
 * check, session initialisation, login, an anti-addiction session and finally a game-start request
 * to the anti-addiction server. Each stage is asynchronous and starts the next one from inside its
 * own success callback, so control moves forward through chained anonymous callbacks rather than
 * by returning. Failures lead to dialogs whose buttons re-enter an earlier stage. A session
 * failure retries session init. A login failure or a general game-start error re-runs login and
 * everything after it. One instance shares the current login listener and the login failure dialog
 * across these re-entries.
 */
package com.talrator.mysdk.core;

import android.app.Activity;
import android.view.View;

import com.talrator.mysdk.api.analytics.AnalyticsEvent;
import com.talrator.mysdk.api.antiaddiction.AntiAddictionEventListener;
import com.talrator.mysdk.api.features.privacypolicy.InternalPostPrivacyPolicyProcessListener;
import com.talrator.mysdk.api.login.LoginState;
import com.talrator.mysdk.api.login.LoginStateListener;
import com.talrator.mysdk.core.analytics.AnalyticsManager;
import com.talrator.mysdk.core.antiaddiction.AntiAddictionAlertDialog;
import com.talrator.mysdk.core.antiaddiction.AntiAddictionCallback;
import com.talrator.mysdk.core.antiaddiction.AntiAddictionDialogs;
import com.talrator.mysdk.core.antiaddiction.AntiAddictionManager;
import com.talrator.mysdk.core.antiaddiction.rid.IdentityCardNumber;
import com.talrator.mysdk.core.antiaddiction.rid.RidCheckDialog;
import com.talrator.mysdk.core.app.AppManager;
import com.talrator.mysdk.core.app.ForegroundActivityExecutor;
import com.talrator.mysdk.core.data.sharedpreferences.PrefProvider;
import com.talrator.mysdk.core.features.debug.DebugDialog;
import com.talrator.mysdk.core.features.update.UpdateData;
import com.talrator.mysdk.core.features.update.UpdateDialog;
import com.talrator.mysdk.core.features.update.UpdateManager;
import com.talrator.mysdk.core.log.Logger;
import com.talrator.mysdk.core.login.LoginManager;
import com.talrator.mysdk.core.privacypolicy.PrivacyPolicy;
import com.talrator.mysdk.core.privacypolicy.PrivacyPolicyManager;
import com.talrator.mysdk.core.session.SessionInitManager;
import com.talrator.mysdk.core.settings.Config;
import com.talrator.mysdk.core.ui.dialog.CustomMsgDialog;
import com.talrator.mysdk.core.ui.floatview.SpinningFloatView;
import com.talrator.mysdk.core.util.ResourceProvider;

import java.util.HashMap;

/**
 * Launches MySDK core setup:
 * Privacy Policy > Check Update > MySDK Session Init > Login >
 */
public class MySDKFunnel {

    private static final Logger log = Logger.getLogger(MySDKFunnel.class);

    /**
     * Fired only when the anti-addiction server answers GAME_START_ALLOWED to a request made from
     * the funnel. The caller gets no separate signal for refusal, update or failure outcomes.
     */
    public interface FunnelCompleteListener {
        void onFunnelComplete();
    }

    private final FunnelCompleteListener listener;
    /**
     * Login failure dialog currently on screen, or null once its button has been pressed.
     * showLoginFailureDialog reads it so that a second failure does not stack a second dialog.
     */
    private CustomMsgDialog loginFailureDialog;
    /**
     * Holds the listener from the latest doLogin call so doAntiAddictionStart can unregister
     * exactly that instance. Every doLogin call overwrites it with a new listener.
     */
    private LoginStateListener loginStateListener;
    /** The listener from the latest doAntiAddictionStart, which checks each later login again. */
    private LoginStateListener reloginListener;

    public MySDKFunnel(FunnelCompleteListener listener) {
        this.listener = listener;
    }

    /**
     * Launches MySDK Init Funnel
     * Shows Privacy Policy Dialog.
     * After privacy policy has been accepted, checks for updates.
     * If no update in progress, tries initializing session.
     */
    public void launchFunnel(Activity activity) {
        // Once acceptance has been stored, the consent dialog is skipped entirely. Otherwise the
        // dialog's accept callback reaches the same checkUpdateAfterPPAccept call.
        if (PrivacyPolicyManager.INSTANCE.isPpTosAccepted()) {
            log.i("MySDK_Common", "PP or TOS has been accepted , not going to show dialog");
            checkUpdateAfterPPAccept(activity);
        } else {
            log.i("MySDK_Common", "PP or TOS has NOT been accepted, going to show dialog");
            showPrivacyPolicyDialog(activity);
        }
    }

    /**
     * Only the onFailure branch moves on to session init. When onSuccess delivers update data, the
     * update dialog is shown and no later stage is started from this method.
     */
    private void checkUpdateAfterPPAccept(final Activity activity) {
        AnalyticsManager.INSTANCE.notifyEvent(new AnalyticsEvent("SPLASH",
                "mysdk",
                new HashMap<String, Object>() {{
                    put("state", "update-check");
                }}
        ));
        /* listener for getting info back from the service */
        UpdateManager.UpdateCheckCallback receiver = new UpdateManager.UpdateCheckCallback() {

            @Override
            public void onFailure(int errCode, String errMsg) {
                log.e("MySDK_Common", "Update check failed, error code: " + errCode + "(" + errMsg + ")");
                // The spinner shown before the request has to be dismissed on both branches,
                // because each branch either hands off to another stage or shows a dialog.
                SpinningFloatView.INSTANCE.dismiss();
                doSessionInit(activity);
            }

            @Override
            public void onSuccess(UpdateData updateData) {
                log.i("MySDK_Common", "New update found, showing update dialog. UpdateData: " + updateData.toString());
                AnalyticsManager.INSTANCE.notifyEvent(new AnalyticsEvent("SPLASH",
                        "mysdk",
                        new HashMap<String, Object>() {{
                            put("state", "update-dialog");
                        }}
                ));
                SpinningFloatView.INSTANCE.dismiss();
                UpdateDialog.showUpdateDialog(activity, updateData);
            }
        };
        // The spinner is shown before the request starts so that it covers the whole wait. Both
        // callbacks dismiss it.
        SpinningFloatView.INSTANCE.show();
        UpdateManager.INSTANCE.checkForUpdate(receiver);
    }

    /**
     * Accepting stores acceptance before moving on, so the next launchFunnel call goes straight to
     * the update check. Refusing closes the app and no later stage runs.
     */
    private void showPrivacyPolicyDialog(final Activity activity) {
        AnalyticsManager.INSTANCE.notifyEvent(new AnalyticsEvent("SPLASH",
                "mysdk",
                new HashMap<String, Object>() {{
                    put("state", "ppdialog-enter");
                }}
        ));
        new PrivacyPolicy(new InternalPostPrivacyPolicyProcessListener() {

            @Override
            public void onPPAccepted() {
                AnalyticsManager.INSTANCE.notifyEvent(new AnalyticsEvent("SPLASH",
                        "user",
                        new HashMap<String, Object>() {{
                            put("state", "ppdialog-exit");
                            put("result", "accept");
                        }}
                ));
                PrivacyPolicyManager.INSTANCE.setPpAndTosAccepted();
                checkUpdateAfterPPAccept(activity);
            }

            @Override
            public void onPPRefused() {
                AnalyticsManager.INSTANCE.notifyEvent(new AnalyticsEvent("SPLASH",
                        "user",
                        new HashMap<String, Object>() {{
                            put("state", "ppdialog-exit");
                            put("result", "decline");
                        }}
                ));
                AppManager.INSTANCE.closeApp();
            }
        }).showPrivacyPolicyDialog(activity);
    }

    /**
     * The listener is registered before initializeSession is called, so the listener is already in
     * place when the result is reported. Success dismisses the spinner and continues to login.
     */
    private void doSessionInit(final Activity activity) {
        SpinningFloatView.INSTANCE.show();
        SessionInitManager.INSTANCE.registerSessionInitListener(new SessionInitManager.SessionInitListener() {

            @Override
            public void onSessionInit() {
                SpinningFloatView.INSTANCE.dismiss();
                doLogin(activity);
            }

            @Override
            public void onFailure() {
                SpinningFloatView.INSTANCE.dismiss();
                // The error dialog and its analytics event are built inside runOnUiThread, because
                // views must be created and changed on the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AnalyticsManager.INSTANCE.notifyEvent(new AnalyticsEvent("SPLASH",
                                "mysdk",
                                new HashMap<String, Object>() {{
                                    put("state", "network-error");
                                }}
                        ));
                        final CustomMsgDialog initErrorDialog = new CustomMsgDialog(activity);
                        initErrorDialog.show();
                        initErrorDialog.titleTextView.setText(ResourceProvider.INSTANCE.getString(R.string.my_label_dialog_init_network_error_title));
                        initErrorDialog.msgTextView.setText(ResourceProvider.INSTANCE.getString(R.string.my_label_dialog_init_network_error_text));
                        initErrorDialog.confirmBtn.setText(ResourceProvider.INSTANCE.getString(R.string.my_common_btn_retry));
                        initErrorDialog.confirmBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                initErrorDialog.dismiss();
                                // The spinner comes back for the new attempt because onFailure
                                // dismissed it. The retry registers no new listener; its outcome
                                // depends on the listener registered above in doSessionInit.
                                SpinningFloatView.INSTANCE.show();
                                SessionInitManager.INSTANCE.initializeSession(activity.getApplicationContext());
                            }
                        });
                    }
                });
            }
        });
        SessionInitManager.INSTANCE.initializeSession(activity.getApplicationContext());
    }

    /**
     * Any login state other than LOGGED_IN opens the failure dialog, and that dialog's button
     * calls this method again. Repeated login attempts therefore all loop through here, and each
     * pass unregisters the previous pass's listeners before registering a fresh one.
     */
    private void doLogin(final Activity activity) {
        LoginManager.INSTANCE.unregisterLoginStateListener(loginStateListener);
        LoginManager.INSTANCE.unregisterLoginStateListener(reloginListener);

        loginStateListener = new LoginStateListener() {
            @Override
            public void onLoginStateChanged(LoginState loginState) {
                log.i("MySDK_Login", "MySDKFunnel loginState=" + loginState);
                if (loginState == LoginState.LOGGED_IN) {
                    // The debug dialog appears only when the stored target location is exactly
                    // "test" and the debug flag is true. Config defaults apply when a key is
                    // missing. The defValue is joined with "" to make it a String. For example, a
                    // target of "test" with the flag false goes straight to doAntiAddictionStart.
                    boolean shouldShowDebugDialog = PrefProvider.INSTANCE.getPrefs().getString(Config.TARGET_LOCATION.key(), Config.TARGET_LOCATION.defValue() + "").equals("test") &&
                            PrefProvider.INSTANCE.getPrefs().getBoolean(Config.SHOW_DEBUG_DIALOG.key(), (boolean) Config.SHOW_DEBUG_DIALOG.defValue());
                    if (shouldShowDebugDialog) {
                        // Continuing from the debug dialog reaches the same doAntiAddictionStart
                        // call as the non-debug path, so both paths behave the same from here on.
                        DebugDialog.showDebugDialog(new DebugDialog.DebugDialogCallback() {
                            @Override
                            public void onContinue() {
                                doAntiAddictionStart(activity);
                            }
                        });
                    } else {
                        doAntiAddictionStart(activity);
                    }
                } else {
                    showLoginFailureDialog(activity);
                }
            }
        };

        LoginManager.INSTANCE.registerLoginStateListener(loginStateListener);
        LoginManager.INSTANCE.doLogin(false);
    }


    /**
     * Starts the first anti-addiction session with fromFunnel true, so success can lead on to the
     * game-start request. The listener registered here restarts the session with fromFunnel false
     * on every later LOGGED_IN, until a new funnel login pass unregisters it. Later logins are
     * therefore checked again but never request game start or complete the funnel a second time.
     */
    private void doAntiAddictionStart(final Activity activity) {
        // Removing the funnel's login listener first stops later logins from running the
        // debug-dialog and doAntiAddictionStart path again. It also stops non-logged-in states
        // from reopening the login failure dialog.
        LoginManager.INSTANCE.unregisterLoginStateListener(loginStateListener);
        reloginListener = new LoginStateListener() {
            @Override
            public void onLoginStateChanged(LoginState loginState) {
                if (loginState == LoginState.LOGGED_IN) {
                    ForegroundActivityExecutor.INSTANCE.executeInActivity(new ForegroundActivityExecutor.Task() {
                        @Override
                        public void execute(Activity activity) {
                            AntiAddictionManager.INSTANCE.startAntiAddictionSession(LoginManager.INSTANCE.getLoginData(), getAntiAddictionStartCallback(activity, false));
                        }
                    });
                }
            }
        };
        LoginManager.INSTANCE.registerLoginStateListener(reloginListener);
        AntiAddictionManager.INSTANCE.startAntiAddictionSession(LoginManager.INSTANCE.getLoginData(), getAntiAddictionStartCallback(activity, true));
    }

    /**
     * fromFunnel alone decides whether a successful check, direct or after identity verification,
     * goes on to requestGameStart. TIME_OVER and DISALLOWED_TIME only show their dialogs, so the
     * funnel stops there. SDK_BUSY and GENERAL_ERROR offer a retry of the same session start.
     */
    private AntiAddictionCallback getAntiAddictionStartCallback(final Activity activity, final boolean fromFunnel) {
        return new AntiAddictionCallback() {
            @Override
            public void onResult(ResultCode resultCode) {
                switch (resultCode) {
                    case SUCCESS:
                        if(fromFunnel) {
                            requestGameStart(activity);
                        }
                        break;
                    case RID_CHECK_REQUIRED:
                        //Show rid dialog
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new RidCheckDialog(activity, new RidCheckDialog.ResultCallback() {
                                    @Override
                                    public void onResult(IdentityCardNumber rid, String name) {
                                        AntiAddictionDialogs.showIdentificationCompletedDialog(AntiAddictionManager.INSTANCE.getUserAge(), new AntiAddictionAlertDialog.ResultCallback() {
                                            @Override
                                            public void onResult() {
                                                if(fromFunnel) {
                                                    requestGameStart(activity);
                                                }

                                            }
                                        });
                                    }
                                }).show();
                            }
                        });
                        break;
                    case TIME_OVER:
                        // Nothing is started after this dialog, so the funnel listener is never
                        // called on this path.
                        AntiAddictionDialogs.showTimeOverDialog();
                        break;
                    case DISALLOWED_TIME:
                        AntiAddictionDialogs.showUnderageDialog();
                        break;
                    case SDK_BUSY:
                    case GENERAL_ERROR:
                        // The anonymous callback is captured as this before the nested class is
                        // created, because inside the nested class this would refer to the retry
                        // handler. The retry then reuses the same activity and fromFunnel value.
                        final AntiAddictionCallback callback = this;
                        AntiAddictionDialogs.showAuthRetryDialog(new AntiAddictionAlertDialog.ResultCallback() {
                            @Override
                            public void onResult() {
                                AntiAddictionManager.INSTANCE.startAntiAddictionSession(LoginManager.INSTANCE.getLoginData(), callback);
                            }
                        });
                        break;
                }
            }
        };
    }

    /**
     * Request game start from anti-addiction server
     */
    private void requestGameStart(final Activity activity) {
        // Only GAME_START_ALLOWED completes the funnel. GENERAL_ERROR goes through
        // showLoginFailureDialog, so its retry re-runs login and then the whole anti-addiction
        // chain. TIME_OVER and DISALLOWED_TIME end the funnel at their dialogs.
        AntiAddictionManager.INSTANCE.requestGameStart(new AntiAddictionEventListener() {
            @Override
            public void onAntiAddictionEvent(EventCode eventCode) {
                switch(eventCode) {
                    case GAME_START_ALLOWED:
                        listener.onFunnelComplete();
                        break;
                    case RID_CHECK_REQUIRED:
                        // The identity dialog goes on the foreground activity given by the
                        // executor, not on the activity passed to requestGameStart.
                        ForegroundActivityExecutor.INSTANCE.executeInActivity(new ForegroundActivityExecutor.Task() {
                            @Override
                            public void execute(Activity activity) {
                                new RidCheckDialog(activity, new RidCheckDialog.ResultCallback() {
                                    @Override
                                    public void onResult(IdentityCardNumber rid, String name) {
                                        // After identification the funnel requests game start
                                        // again, as the anti-addiction start path does.
                                        AntiAddictionDialogs.showIdentificationCompletedDialog(AntiAddictionManager.INSTANCE.getUserAge(), new AntiAddictionAlertDialog.ResultCallback() {
                                            @Override
                                            public void onResult() {
                                                requestGameStart(activity);
                                            }
                                        });
                                    }
                                }).show();
                            }
                        });
                        break;
                    case TIME_OVER:
                        AntiAddictionDialogs.showTimeOverDialog();
                        break;
                    case DISALLOWED_TIME:
                        AntiAddictionDialogs.showUnderageDialog();
                        break;
                    case GENERAL_ERROR:
                        showLoginFailureDialog(activity);
                        break;
                }
            }
        });
    }

    /**
     * Nothing is shown when the activity is finishing or a failure dialog is already visible. For
     * example, a second failure that arrives while the first dialog is open only logs. These
     * checks run on the calling thread, while the dialog itself is created on the UI thread.
     */
    private void showLoginFailureDialog(final Activity activity) {
        boolean dialogDisplayed = loginFailureDialog != null && loginFailureDialog.isShowing();
        log.d("MySDK_Common", "LoginFailureDialog: activity is finishing: " + activity.isFinishing() + ", dialogDisplayed: " + dialogDisplayed);

        if (!activity.isFinishing() && !dialogDisplayed) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The new dialog is stored in the field so that later calls can see it is
                    // showing.
                    loginFailureDialog = new CustomMsgDialog(activity);
                    loginFailureDialog.show();
                    loginFailureDialog.titleTextView.setText(R.string.my_login_dialog_title);
                    loginFailureDialog.msgTextView.setText(R.string.my_login_dialog_text);
                    loginFailureDialog.confirmBtn.setText(R.string.my_login_dialog_btn_yes_text);
                    loginFailureDialog.confirmBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The field is cleared after dismissing so that the next failure
                            // builds a fresh dialog. Only after that does doLogin start another
                            // attempt.
                            loginFailureDialog.dismiss();
                            loginFailureDialog = null;
                            doLogin(activity);
                        }
                    });
                }
            });
        }
    }

}
