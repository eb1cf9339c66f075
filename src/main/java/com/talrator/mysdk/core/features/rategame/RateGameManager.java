package com.talrator.mysdk.core.features.rategame;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.talrator.mysdk.core.app.ForegroundActivityExecutor;
import com.talrator.mysdk.core.log.Logger;
import com.talrator.mysdk.core.util.ResourceProvider;

/**
 * Opens the game's page in the store app.
 */
public enum RateGameManager {
    INSTANCE;

    private static final Logger logger = Logger.getLogger(RateGameManager.class);

    /**
     * Each call builds a new intent from the application context, so the check and the launch use
     * separate but equal intents.
     */
    private Intent storeIntent() {
        Context context = ResourceProvider.INSTANCE.getContext();
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
    }

    /**
     * resolveActivity returns null when no installed app handles the intent.
     */
    public boolean isRateGameSupported() {
        return storeIntent().resolveActivity(ResourceProvider.INSTANCE.getContext().getPackageManager()) != null;
    }

    /**
     * Starts the store page from the foreground activity; without a store app nothing is started.
     */
    public void doRateGame() {
        if (!isRateGameSupported()) {
            logger.w("MySDK_Features", "Rate game not supported: no store app");
            return;
        }
        final Intent intent = storeIntent();
        // Runs on the resumed activity's UI thread, or waits until an activity next resumes.
        ForegroundActivityExecutor.INSTANCE.executeInActivity(new ForegroundActivityExecutor.Task() {
            @Override
            public void execute(Activity activity) {
                activity.startActivity(intent);
            }
        });
    }
}
