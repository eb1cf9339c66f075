package com.talrator.mysdk.core.app;

import android.app.Activity;

/**
 * Runs tasks on the resumed activity's UI thread, or when an activity next resumes.
 */
public enum ForegroundActivityExecutor {
    INSTANCE;

    public interface Task {
        void execute(Activity activity);
    }

    private final ActivityTaskRunner runner = new ActivityTaskRunner();

    public Activity getActivity() {
        return runner.getActivity();
    }

    public void executeInActivity(Task task) {
        runner.execute(task);
    }

    void onActivityResumed(Activity activity) {
        runner.setActivity(activity);
    }

    void onActivityPaused(Activity activity) {
        runner.clearActivity(activity);
    }
}
