/*
 * Builds the exit prompt on top of CustomOptionDialog, filling its title, message and two buttons
 * with string resources.
 */
package com.talrator.mysdk.core.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import com.talrator.mysdk.api.app.ExitCallback;
import com.talrator.mysdk.core.R;
import com.talrator.mysdk.core.ui.dialog.CustomOptionDialog;

/**
 * Asks the player whether to leave the game: exit reaches onExit, cancel (or back) reaches onCancel.
 */
public class DefaultExitDialog extends CustomOptionDialog {

    public DefaultExitDialog(Activity activity, final ExitCallback exitCallback) {
        super(activity);
        titleTextView.setText(R.string.my_exit_dialog_title);
        msgTextView.setText(R.string.my_exit_dialog_text);
        positiveButton.setText(R.string.my_exit_dialog_btn_exit);
        negativeButton.setText(R.string.my_common_btn_cancel);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismiss rather than cancel, so the cancel listener does not also report onCancel
                // after onExit.
                dismiss();
                exitCallback.onExit();
            }
        });
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel() fires the cancel listener below, so the cancel button and the back key
                // both end in onCancel exactly once.
                cancel();
            }
        });
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                exitCallback.onCancel();
            }
        });
    }
}
