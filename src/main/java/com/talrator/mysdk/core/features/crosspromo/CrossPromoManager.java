/*
 * Reads the stored cross-promotion link and, if one is set and an installed app can view it, shows
 * an OK/cancel dialog that opens it. The checks run on the calling thread and report errors to the
 * callback there. The dialog is built on the activity's UI thread, and its buttons report through
 * onOk or onCancel.
 */
package com.talrator.mysdk.core.features.crosspromo;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.talrator.mysdk.api.features.crosspromo.CrossPromoCallback;
import com.talrator.mysdk.api.features.crosspromo.CrossPromoErrorCode;
import com.talrator.mysdk.core.R;
import com.talrator.mysdk.core.data.sharedpreferences.PrefProvider;
import com.talrator.mysdk.core.log.Logger;
import com.talrator.mysdk.core.settings.Config;
import com.talrator.mysdk.core.ui.dialog.CustomOptionDialog;

/**
 * Offers the player the link stored as CROSSPROMO_LINK.
 */
public enum CrossPromoManager {
    INSTANCE;

    private static final Logger logger = Logger.getLogger(CrossPromoManager.class);

    /**
     * Preferences are read on every call, so a link changed between calls is picked up;
     * showCrossPromo reads it up to three times.
     */
    private String getLink() {
        return PrefProvider.INSTANCE.getPrefs().getString(Config.CROSSPROMO_LINK.key(), (String) Config.CROSSPROMO_LINK.defValue());
    }

    public boolean isCrossPromoAvailable() {
        String link = getLink();
        // Null and empty both count as no link, while a string of spaces still counts as a link.
        return link != null && !link.isEmpty();
    }

    /**
     * Shows the promo dialog on the activity's UI thread: OK opens the link, cancel closes it. Without
     * a link, or without an app that opens it, the callback gets an error and no dialog is shown.
     */
    public void showCrossPromo(final Activity activity, final CrossPromoCallback callback) {
        if (!isCrossPromoAvailable()) {
            callback.onError(CrossPromoErrorCode.NO_LINK);
            return;
        }
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getLink()));
        // resolveActivity returns null when no installed activity handles this VIEW intent;
        // checking first avoids the ActivityNotFoundException that startActivity would throw.
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            logger.w("MySDK_Features", "No app opens the cross promo link " + getLink());
            callback.onError(CrossPromoErrorCode.NO_APP);
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final CustomOptionDialog dialog = new CustomOptionDialog(activity);
                dialog.titleTextView.setText(R.string.my_crosspromo_dialog_title);
                dialog.msgTextView.setText(R.string.my_crosspromo_dialog_text);
                dialog.positiveButton.setText(R.string.my_common_btn_ok);
                dialog.negativeButton.setText(R.string.my_common_btn_cancel);
                dialog.positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dismissed, not cancelled, so the cancel listener does not fire and the
                        // callback gets only onOk.
                        dialog.dismiss();
                        activity.startActivity(intent);
                        callback.onOk();
                    }
                });
                dialog.negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // cancel() invokes the cancel listener set below, so onCancel is reported
                        // from one place.
                        dialog.cancel();
                    }
                });
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        callback.onCancel();
                    }
                });
                dialog.show();
            }
        });
    }
}
