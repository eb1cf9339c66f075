/*
 * Shows a non-cancelable two-button dialog for an available update. Update starts
 * ApkDownloadActivity with the offer's file and image URLs, marking the download not cancelable
 * and without a launch dialog. Exit dismisses the dialog and closes the app through AppManager.
 * The dialog offers no other way to close.
 */
package com.talrator.mysdk.core.features.update;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.talrator.mysdk.core.R;
import com.talrator.mysdk.core.app.AppManager;
import com.talrator.mysdk.core.ui.dialog.CustomOptionDialog;
import com.talrator.mysdk.core.util.apkinstall.ApkDownloadActivity;

/**
 * Forced update dialog: update starts the download screen, exit closes the app.
 */
public class UpdateDialog {

    private UpdateDialog() {
    }

    public static void showUpdateDialog(final Activity activity, final UpdateData updateData) {
        final CustomOptionDialog dialog = new CustomOptionDialog(activity);
        // Blocks back and outside taps, leaving the two buttons as the only way out.
        dialog.setCancelable(false);
        // Shown before the texts and listeners are set; those later calls still update the visible
        // dialog.
        dialog.show();
        dialog.titleTextView.setText(R.string.my_update_dialog_title);
        dialog.msgTextView.setText(R.string.my_update_dialog_text);
        dialog.positiveButton.setText(R.string.my_update_dialog_btn_update);
        dialog.negativeButton.setText(R.string.my_update_dialog_btn_exit);
        dialog.positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog stays up behind the download screen, so the update remains forced.
                Intent intent = new Intent(activity.getApplicationContext(), ApkDownloadActivity.class)
                        .putExtra("file_url", updateData.getFileUrl())
                        .putExtra("image_url", updateData.getImageUrl())
                        .putExtra("cancelable", false)
                        .putExtra("show_launch_dialog", false);
                activity.startActivity(intent);
            }
        });
        dialog.negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                AppManager.INSTANCE.closeApp();
            }
        });
    }
}
