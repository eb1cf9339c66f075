package com.talrator.mysdk.core.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import com.talrator.mysdk.core.util.ResourceProvider;

public enum AppManager {
    INSTANCE;

    /**
     * Finishes the foreground activity's task and kills the process.
     */
    public void closeApp() {
        Activity activity = ForegroundActivityExecutor.INSTANCE.getActivity();
        if (activity != null) {
            activity.finishAffinity();
        }
        Process.killProcess(Process.myPid());
    }

    /**
     * Starts the package's launch intent in a new task, then kills the process.
     */
    public void restartApp() {
        Context context = ResourceProvider.INSTANCE.getContext();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }
        Process.killProcess(Process.myPid());
    }
}
