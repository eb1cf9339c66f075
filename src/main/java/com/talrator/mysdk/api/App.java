/*
 * Static entry points for restarting, closing and exiting the app, and for SDK setup in the
 * Application class. The two exit methods share one shape: they read the SHOW_CROSSPROMO_ON_EXIT
 * flag from preferences. When it is set, they show the cross promo first and continue only from
 * its callback, treating cancel, error and ok alike. When it is not set, they continue at once.
 * Either way the final step, a DefaultExitDialog or ExitManager.exit, is run through
 * MainActivityExecutor on the main activity's UI thread.
 */
package com.talrator.mysdk.api;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;

import com.talrator.mysdk.api.app.ExitCallback;
import com.talrator.mysdk.api.features.crosspromo.CrossPromoCallback;
import com.talrator.mysdk.api.features.crosspromo.CrossPromoErrorCode;
import com.talrator.mysdk.core.app.AppManager;
import com.talrator.mysdk.core.app.DefaultExitDialog;
import com.talrator.mysdk.core.app.ExitManager;
import com.talrator.mysdk.core.app.MainActivityExecutor;
import com.talrator.mysdk.core.data.sharedpreferences.PrefProvider;
import com.talrator.mysdk.core.log.Logger;
import com.talrator.mysdk.core.plugin.AppStartup;
import com.talrator.mysdk.core.settings.Config;

/**
 * For interacting with MySDK in and exit application
 */
public class App {

    /**
     * Logger scoped to this class; the cross-promo callbacks below write their outcome through it
     * under the MySDK_Features tag.
     */
    private static final Logger log = Logger.getLogger(App.class);

    private App() {
        /* static class */
    }

    /**
     * Restarts the app.
     */
    public static void restartApp() {
        AppManager.INSTANCE.restartApp();
    }

    /**
     * Closes the app.
     */
    public static void exitApp() {
        AppManager.INSTANCE.closeApp();
    }

    /**
     * Shows default exit dialog, after the cross promo if it is enabled for exit
     *
     * @param exitCallback ExitCallback passed to the exit dialog
     */
    public static void showDefaultExitDialog(final ExitCallback exitCallback) {
        // Preferences are read on each call, so a change to the cross-promo flag takes effect on
        // the next exit request. The Config default is used when the key is absent.
        SharedPreferences prefs = PrefProvider.INSTANCE.getPrefs();
        if (prefs.getBoolean(Config.SHOW_CROSSPROMO_ON_EXIT.key(),
                (boolean) Config.SHOW_CROSSPROMO_ON_EXIT.defValue())) {
            // The exit dialog is deferred until the cross promo reports back. Each of the three
            // outcomes leads to the same dialog, so the user reaches it whether they accept,
            // dismiss, or the promo fails.
            Features.CrossPromo.showCrossPromo(new CrossPromoCallback() {
                @Override public void onCancel() {
                    log.e("MySDK_Features", "Crosspromo from exit callback onCancel");
                    // The dialog needs an Activity as its context and must be shown on the UI
                    // thread. So the executor first supplies the main activity, and runOnUiThread
                    // then posts the construction.
                    MainActivityExecutor.INSTANCE.executeInMainActivity(new MainActivityExecutor.Task() {
                        @Override public void execute(final Activity activity) {
                            activity.runOnUiThread(new Runnable() {
                                @Override public void run() {
                                    new DefaultExitDialog(activity, exitCallback).show();
                                }
                            });
                        }
                    });
                }

                // The error code is only logged; the exit dialog still follows, so a failed promo
                // does not block exiting.
                @Override public void onError(CrossPromoErrorCode error) {
                    log.e("MySDK_Features", "Crosspromo from exit callback onError: " + error);
                    MainActivityExecutor.INSTANCE.executeInMainActivity(new MainActivityExecutor.Task() {
                        @Override public void execute(final Activity activity) {
                            activity.runOnUiThread(new Runnable() {
                                @Override public void run() {
                                    new DefaultExitDialog(activity, exitCallback).show();
                                }
                            });
                        }
                    });

                }

                @Override public void onOk() {
                    log.i("MySDK_Features", "Crosspromo from exit callback onOk");
                    MainActivityExecutor.INSTANCE.executeInMainActivity(new MainActivityExecutor.Task() {
                        @Override public void execute(final Activity activity) {
                            activity.runOnUiThread(new Runnable() {
                                @Override public void run() {
                                    new DefaultExitDialog(activity, exitCallback).show();
                                }
                            });
                        }
                    });

                }
            });
        } else {
            // Without the cross promo, the dialog is scheduled immediately through the same
            // activity and UI-thread hop.
            MainActivityExecutor.INSTANCE.executeInMainActivity(new MainActivityExecutor.Task() {
                @Override public void execute(final Activity activity) {
                    activity.runOnUiThread(new Runnable() {
                        @Override public void run() {
                            new DefaultExitDialog(activity, exitCallback).show();
                        }
                    });
                }
            });
        }
    }

    /**
     * Runs the exit flow, after the cross promo if it is enabled for exit
     *
     * @param exitCallback ExitCallback passed to the exit manager
     */
    public static void exit(final ExitCallback exitCallback) {
        // Same flag check as showDefaultExitDialog, but the final step hands the callback to
        // ExitManager instead of building the dialog here.
        SharedPreferences prefs = PrefProvider.INSTANCE.getPrefs();
        if (prefs.getBoolean(Config.SHOW_CROSSPROMO_ON_EXIT.key(),
                (boolean) Config.SHOW_CROSSPROMO_ON_EXIT.defValue())) {
            Features.CrossPromo.showCrossPromo(new CrossPromoCallback() {
                @Override public void onCancel() {
                    log.e("MySDK_Features", "Crosspromo from exit callback onCancel");
                    MainActivityExecutor.INSTANCE.executeInMainActivity(new MainActivityExecutor.Task() {
                        @Override public void execute(final Activity activity) {
                            activity.runOnUiThread(new Runnable() {
                                @Override public void run() {
                                    // ExitManager runs on the main activity's UI thread after the
                                    // cross promo closes, whichever outcome it reported.
                                    ExitManager.INSTANCE.exit(exitCallback);
                                }
                            });
                        }
                    });
                }

                // An error from the promo is logged with its code, then falls through to the
                // normal exit, as cancel and ok do.
                @Override public void onError(CrossPromoErrorCode error) {
                    log.e("MySDK_Features", "Crosspromo from exit callback onError: " + error);
                    MainActivityExecutor.INSTANCE.executeInMainActivity(new MainActivityExecutor.Task() {
                        @Override public void execute(final Activity activity) {
                            activity.runOnUiThread(new Runnable() {
                                @Override public void run() {
                                    ExitManager.INSTANCE.exit(exitCallback);
                                }
                            });
                        }
                    });
                }

                @Override public void onOk() {
                    log.i("MySDK_Features", "Crosspromo from exit callback onOk");
                    MainActivityExecutor.INSTANCE.executeInMainActivity(new MainActivityExecutor.Task() {
                        @Override public void execute(final Activity activity) {
                            activity.runOnUiThread(new Runnable() {
                                @Override public void run() {
                                    ExitManager.INSTANCE.exit(exitCallback);
                                }
                            });
                        }
                    });
                }
            });
        } else {
            // Flag off: the exit starts right away, still dispatched through the main activity's
            // UI thread.
            MainActivityExecutor.INSTANCE.executeInMainActivity(new MainActivityExecutor.Task() {
                @Override public void execute(final Activity activity) {
                    activity.runOnUiThread(new Runnable() {
                        @Override public void run() {
                            ExitManager.INSTANCE.exit(exitCallback);
                        }
                    });
                }
            });
        }
    }

    /**
     * Use in Application class to init some MySDK components.
     *
     * @param app Application instance
     */
    public static void applicationOnCreate(Application app) {
        // Hands AppStartup the application context, which lives as long as the process rather than
        // any one Activity.
        AppStartup.INSTANCE.init(app.getApplicationContext());
    }
}
