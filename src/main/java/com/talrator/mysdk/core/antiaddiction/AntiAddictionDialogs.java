/*
 * Static helpers that build anti-addiction dialogs from string resources. Each dialog is handed to
 * ForegroundActivityExecutor, which supplies the activity it is shown on. The time over and
 * underage dialogs close the app when their button is pressed. The completed identification and
 * auth retry dialogs report to the caller's callback instead.
 */
package com.talrator.mysdk.core.antiaddiction;

import android.app.Activity;

import com.talrator.mysdk.core.R;
import com.talrator.mysdk.core.app.AppManager;
import com.talrator.mysdk.core.app.ForegroundActivityExecutor;
import com.talrator.mysdk.core.util.ResourceProvider;

/**
 * The anti-addiction dialogs, each shown on the foreground activity.
 */
public class AntiAddictionDialogs {

    /**
     * Shared by the dialogs whose only outcome is leaving the game: pressing the button calls
     * AppManager.closeApp.
     */
    private static final AntiAddictionAlertDialog.ResultCallback CLOSE_APP = new AntiAddictionAlertDialog.ResultCallback() {
        @Override
        public void onResult() {
            AppManager.INSTANCE.closeApp();
        }
    };

    private AntiAddictionDialogs() {
    }

    public static void showIdentificationCompletedDialog(int age, AntiAddictionAlertDialog.ResultCallback callback) {
        // Ages 18 and over get a fixed adult message. For a minor, the age is formatted into the
        // message: age 15 fills the resource's placeholder with 15.
        String message = age >= 18 ? string(R.string.my_aa_identified_adult_msg)
                : ResourceProvider.INSTANCE.getContext().getString(R.string.my_aa_identified_minor_msg, age);
        show(string(R.string.my_aa_identified_title), message, string(R.string.my_common_btn_ok), callback);
    }

    public static void showTimeOverDialog() {
        show(string(R.string.my_aa_time_over_title), string(R.string.my_aa_time_over_msg),
                string(R.string.my_common_btn_ok), CLOSE_APP);
    }

    public static void showUnderageDialog() {
        show(string(R.string.my_aa_underage_title), string(R.string.my_aa_underage_msg),
                string(R.string.my_common_btn_ok), CLOSE_APP);
    }

    public static void showAuthRetryDialog(AntiAddictionAlertDialog.ResultCallback callback) {
        show(string(R.string.my_aa_auth_retry_title), string(R.string.my_aa_auth_retry_msg),
                string(R.string.my_aa_btn_retry), callback);
    }

    private static String string(int resId) {
        return ResourceProvider.INSTANCE.getString(resId);
    }

    /**
     * The strings are resolved before the task is queued. The dialog itself is created inside the
     * task, only once the executor provides an activity.
     */
    private static void show(final String title, final String message, final String buttonText,
                             final AntiAddictionAlertDialog.ResultCallback callback) {
        ForegroundActivityExecutor.INSTANCE.executeInActivity(new ForegroundActivityExecutor.Task() {
            @Override
            public void execute(Activity activity) {
                new AntiAddictionAlertDialog(activity, title, message, buttonText, callback).show();
            }
        });
    }
}
