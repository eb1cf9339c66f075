/*
 * Shows the privacy policy dialog on the activity's UI thread and reports the player's choice to
 * the listener given at construction, through onPPAccepted or onPPRefused.
 */
package com.talrator.mysdk.core.privacypolicy;

import android.app.Activity;
import android.view.View;

import com.talrator.mysdk.api.features.privacypolicy.InternalPostPrivacyPolicyProcessListener;
import com.talrator.mysdk.core.R;
import com.talrator.mysdk.core.ui.dialog.CustomOptionDialog;

/**
 * The privacy policy and terms of service dialog. It cannot be cancelled: the player accepts or refuses.
 */
public class PrivacyPolicy {

    private final InternalPostPrivacyPolicyProcessListener listener;

    public PrivacyPolicy(InternalPostPrivacyPolicyProcessListener listener) {
        this.listener = listener;
    }

    public void showPrivacyPolicyDialog(final Activity activity) {
        // The dialog is built and shown inside runOnUiThread, so callers may call this from any
        // thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final CustomOptionDialog dialog = new CustomOptionDialog(activity);
                // Cancel is off so that back or an outside tap cannot close the dialog without one
                // of the two callbacks running.
                dialog.setCancelable(false);
                dialog.show();
                // Texts are set after show(); this order works because the views already exist
                // from the dialog's constructor.
                dialog.titleTextView.setText(R.string.my_pp_dialog_title);
                dialog.msgTextView.setText(R.string.my_pp_dialog_text);
                dialog.positiveButton.setText(R.string.my_pp_dialog_btn_accept);
                dialog.negativeButton.setText(R.string.my_pp_dialog_btn_refuse);
                dialog.positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog is dismissed before the listener runs, so a listener that
                        // opens another screen does not leave this one showing.
                        dialog.dismiss();
                        listener.onPPAccepted();
                    }
                });
                dialog.negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        listener.onPPRefused();
                    }
                });
            }
        });
    }
}
