/*
 * Registers one application-wide activity lifecycle listener when the Initializer runs and returns
 * the ForegroundActivityExecutor singleton. Only resume and pause are handled, and each is
 * forwarded to the foreground executor and then to the main activity executor.
 */
package com.talrator.mysdk.core.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.talrator.mysdk.core.plugin.Initializer;

import java.util.Collections;
import java.util.List;

/**
 * Feeds the foreground and main activity executors from the application's activity lifecycle.
 */
public class ForegroundActivityExecutorInitializer implements Initializer<ForegroundActivityExecutor> {

    @NonNull
    @Override
    public ForegroundActivityExecutor create(@NonNull Context context) {
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(
                new Application.ActivityLifecycleCallbacks() {
                    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
                    @Override public void onActivityStarted(Activity activity) { }
                    // Every resumed activity becomes the foreground one, while
                    // MainActivityExecutor does its own filtering for the main activity; both
                    // calls run their pending tasks, so tasks queued on either executor run here.
                    @Override public void onActivityResumed(Activity activity) {
                        ForegroundActivityExecutor.INSTANCE.onActivityResumed(activity);
                        MainActivityExecutor.INSTANCE.onActivityResumed(activity);
                    }
                    // Each executor forgets the activity only if it is the one it holds, so a
                    // pause arriving after another activity resumed changes nothing.
                    @Override public void onActivityPaused(Activity activity) {
                        ForegroundActivityExecutor.INSTANCE.onActivityPaused(activity);
                        MainActivityExecutor.INSTANCE.onActivityPaused(activity);
                    }
                    @Override public void onActivityStopped(Activity activity) { }
                    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
                    @Override public void onActivityDestroyed(Activity activity) { }
                });
        return ForegroundActivityExecutor.INSTANCE;
    }

    @NonNull
    @Override
    public List<Class<? extends Initializer<?>>> dependencies() {
        // No other initializer has to run before this one.
        return Collections.emptyList();
    }
}
