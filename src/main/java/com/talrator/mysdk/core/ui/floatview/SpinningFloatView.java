/*
 * Shows and hides a single spinner dialog. show records the wish and runs a task on the foreground
 * activity through ForegroundActivityExecutor; dismiss clears the wish and hides the dialog on the
 * main thread. The volatile wanted flag is read again when each task runs, so a dismiss that comes
 * before a queued show task makes that task do nothing.
 */
package com.talrator.mysdk.core.ui.floatview;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.widget.ProgressBar;

import com.talrator.mysdk.core.app.ForegroundActivityExecutor;

/**
 * A non-cancelable spinner dialog on the foreground activity. show and dismiss may be called from
 * any thread and any number of times; the latest call wins.
 */
public enum SpinningFloatView {
    INSTANCE;

    private volatile boolean wanted;
    // Touched on the main thread only.
    private Dialog dialog;

    public void show() {
        wanted = true;
        ForegroundActivityExecutor.INSTANCE.executeInActivity(new ForegroundActivityExecutor.Task() {
            @Override
            public void execute(Activity activity) {
                // Skips when a dismiss came in meanwhile, when a spinner is already showing, or
                // when the activity is finishing.
                if (!wanted || (dialog != null && dialog.isShowing()) || activity.isFinishing()) {
                    return;
                }
                dialog = new Dialog(activity);
                // The owner is kept so that dismiss can check whether that activity was destroyed.
                dialog.setOwnerActivity(activity);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(new ProgressBar(activity));
                // A transparent window background leaves only the progress bar visible.
                if (dialog.getWindow() != null) {
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }
                dialog.setCancelable(false);
                dialog.show();
            }
        });
    }

    public void dismiss() {
        wanted = false;
        Runnable hide = new Runnable() {
            @Override
            public void run() {
                // Re-checks wanted because a show may have come after this task was posted; the
                // dialog is then left in place.
                if (dialog != null && !wanted) {
                    // A dialog whose activity is already destroyed is not dismissed, but the
                    // reference is still dropped.
                    if (dialog.isShowing() && !dialog.getOwnerActivity().isDestroyed()) {
                        dialog.dismiss();
                    }
                    dialog = null;
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            hide.run();
        } else {
            new Handler(Looper.getMainLooper()).post(hide);
        }
    }
}
