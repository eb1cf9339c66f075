/*
 * A message dialog built on CustomMsgDialog. The constructor fills in the title, message and
 * button text. A click on the button dismisses the dialog first and then calls the callback.
 */
package com.talrator.mysdk.core.antiaddiction;

import android.app.Activity;
import android.view.View;

import com.talrator.mysdk.core.ui.dialog.CustomMsgDialog;

/**
 * A message dialog whose only button dismisses it and reports to the callback.
 */
public class AntiAddictionAlertDialog extends CustomMsgDialog {

    public interface ResultCallback {
        void onResult();
    }

    public AntiAddictionAlertDialog(Activity activity, String title, String message, String buttonText,
                                    final ResultCallback callback) {
        super(activity);
        // The back key and taps outside cannot close the dialog, so the button, and with it the
        // callback, is the only way out.
        setCancelable(false);
        titleTextView.setText(title);
        msgTextView.setText(message);
        confirmBtn.setText(buttonText);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                callback.onResult();
            }
        });
    }
}
