/*
 * Builds a non-cancelable message dialog on the activity that ForegroundActivityExecutor supplies.
 * The dialog shows a formatted string with the current login's player ID, its vendor name and the
 * stored target location. The continue button is the only way out: it dismisses the dialog and
 * then calls onContinue, so a caller can resume its flow after the player has read the info.
 */
package com.talrator.mysdk.core.features.debug;

import android.app.Activity;
import android.view.View;

import com.talrator.mysdk.api.login.LoginInfo;
import com.talrator.mysdk.core.R;
import com.talrator.mysdk.core.app.ForegroundActivityExecutor;
import com.talrator.mysdk.core.data.sharedpreferences.PrefProvider;
import com.talrator.mysdk.core.login.LoginManager;
import com.talrator.mysdk.core.settings.Config;
import com.talrator.mysdk.core.ui.dialog.CustomMsgDialog;
import com.talrator.mysdk.core.util.ResourceProvider;

/**
 * Shows the logged-in player id, login vendor and target location on the foreground activity.
 */
public class DebugDialog {

    public interface DebugDialogCallback {
        void onContinue();
    }

    private DebugDialog() {
    }

    public static void showDebugDialog(final DebugDialogCallback callback) {
        ForegroundActivityExecutor.INSTANCE.executeInActivity(new ForegroundActivityExecutor.Task() {
            @Override
            public void execute(Activity activity) {
                LoginInfo loginInfo = LoginManager.INSTANCE.getLoginInfo();
                // Appending an empty string turns the Config default into a String, so it can
                // serve as getString's fallback whatever its type.
                String targetLocation = PrefProvider.INSTANCE.getPrefs().getString(Config.TARGET_LOCATION.key(), Config.TARGET_LOCATION.defValue() + "");
                final CustomMsgDialog dialog = new CustomMsgDialog(activity);
                // Not cancelable, so neither back nor an outside tap can close it without
                // onContinue being called.
                dialog.setCancelable(false);
                dialog.show();
                dialog.titleTextView.setText(R.string.my_debug_dialog_title);
                dialog.msgTextView.setText(String.format(ResourceProvider.INSTANCE.getString(R.string.my_debug_dialog_text),
                        loginInfo.getPlayerID(), loginInfo.getVendorName(), targetLocation));
                dialog.confirmBtn.setText(R.string.my_debug_dialog_btn_continue);
                dialog.confirmBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        callback.onContinue();
                    }
                });
            }
        });
    }
}
