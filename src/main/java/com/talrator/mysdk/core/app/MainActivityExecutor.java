/*
 * Works like ForegroundActivityExecutor, but its runner only takes the activity whose class name
 * matches the MAIN_ACTIVITY preference. The first such resume also posts GameStartedEvent.
 */
package com.talrator.mysdk.core.app;

import android.app.Activity;

import com.talrator.mysdk.core.data.sharedpreferences.PrefProvider;
import com.talrator.mysdk.core.events.GameStartedEvent;
import com.talrator.mysdk.core.settings.Config;
import com.talrator.mysdk.core.util.eventbus.EventBus;

/**
 * Runs tasks on the main activity's UI thread, or when the main activity next resumes. The main
 * activity is the one whose class name equals the MAIN_ACTIVITY setting.
 */
public enum MainActivityExecutor {
    INSTANCE;

    public interface Task {
        void execute(Activity activity);
    }

    private final ActivityTaskRunner runner = new ActivityTaskRunner();
    /**
     * Set on the first main-activity resume; it lives in the enum singleton, so the event is
     * posted once per process.
     */
    private boolean gameStarted = false;

    public Activity getActivity() {
        return runner.getActivity();
    }

    public void executeInMainActivity(final Task task) {
        // Wraps the task so the shared ActivityTaskRunner, which takes ForegroundActivityExecutor
        // tasks, can queue and run it.
        runner.execute(new ForegroundActivityExecutor.Task() {
            @Override
            public void execute(Activity activity) {
                task.execute(activity);
            }
        });
    }

    void onActivityResumed(Activity activity) {
        // The preference is read on every resume, with the setting's default turned into a string
        // when nothing is stored.
        String mainActivity = PrefProvider.INSTANCE.getPrefs()
                .getString(Config.MAIN_ACTIVITY.key(), "" + Config.MAIN_ACTIVITY.defValue());
        if (!activity.getClass().getName().equals(mainActivity)) {
            return;
        }
        if (!gameStarted) {
            gameStarted = true;
            EventBus.getDefault().post(new GameStartedEvent());
        }
        runner.setActivity(activity);
    }

    void onActivityPaused(Activity activity) {
        runner.clearActivity(activity);
    }
}
