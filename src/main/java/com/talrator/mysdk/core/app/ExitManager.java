/*
 * Shows the exit prompt through ForegroundActivityExecutor, so a call made while no activity is
 * resumed waits and shows the dialog when an activity next resumes, on that activity's UI thread.
 */
package com.talrator.mysdk.core.app;

import android.app.Activity;

import com.talrator.mysdk.api.app.ExitCallback;

public enum ExitManager {
    INSTANCE;

    /**
     * Shows the default exit dialog on the foreground activity.
     */
    public void exit(final ExitCallback exitCallback) {
        ForegroundActivityExecutor.INSTANCE.executeInActivity(new ForegroundActivityExecutor.Task() {
            @Override
            public void execute(Activity activity) {
                new DefaultExitDialog(activity, exitCallback).show();
            }
        });
    }
}
