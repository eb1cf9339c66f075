/*
 * Keeps the current activity and a queue of tasks that arrived while there was none. execute
 * either runs a task at once or queues it; setActivity drains the queue onto the new activity, and
 * clearActivity forgets the activity. Tasks run through runOnUiThread after the lock is released,
 * so no task runs while holding it.
 */
package com.talrator.mysdk.core.app;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one resumed activity and the tasks waiting for it.
 */
class ActivityTaskRunner {
    private Activity activity;
    private final List<ForegroundActivityExecutor.Task> pending = new ArrayList<>();

    synchronized Activity getActivity() {
        return activity;
    }

    void execute(ForegroundActivityExecutor.Task task) {
        Activity current;
        synchronized (this) {
            current = activity;
            if (current == null) {
                pending.add(task);
                return;
            }
        }
        run(current, task);
    }

    void setActivity(Activity resumed) {
        List<ForegroundActivityExecutor.Task> tasks;
        synchronized (this) {
            activity = resumed;
            tasks = new ArrayList<>(pending);
            pending.clear();
        }
        for (ForegroundActivityExecutor.Task task : tasks) {
            run(resumed, task);
        }
    }

    synchronized void clearActivity(Activity paused) {
        // Only the activity that is pausing is cleared, so a late pause of an older activity after
        // a newer one resumed keeps the newer one.
        if (activity == paused) {
            activity = null;
        }
    }

    private static void run(final Activity activity, final ForegroundActivityExecutor.Task task) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                task.execute(activity);
            }
        });
    }
}
