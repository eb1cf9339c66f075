/*
 * Reads and writes two stored booleans through the shared preferences from PrefProvider. One says
 * whether channel analytics is supported, and the other is the data-collection switch. Each read
 * falls back to the Config default when its key is unset.
 */
package com.talrator.mysdk.core.features.analytics;

import android.content.SharedPreferences;

import com.talrator.mysdk.core.data.sharedpreferences.PrefProvider;
import com.talrator.mysdk.core.settings.Config;

/**
 * The data-collection switch. AnalyticsManager drops events while it is off.
 */
public enum ChannelAnalyticsManager {
    INSTANCE;

    public boolean isChannelAnalyticsSupported() {
        SharedPreferences prefs = PrefProvider.INSTANCE.getPrefs();
        return prefs.getBoolean(Config.CHANNEL_ANALYTICS_SUPPORTED.key(), (boolean) Config.CHANNEL_ANALYTICS_SUPPORTED.defValue());
    }

    public boolean getCurrentAnalyticsSwitchStatus() {
        SharedPreferences prefs = PrefProvider.INSTANCE.getPrefs();
        return prefs.getBoolean(Config.DATA_COLLECTION_ENABLED.key(), (boolean) Config.DATA_COLLECTION_ENABLED.defValue());
    }

    public void setDataCollectionEnabled(boolean enable) {
        // apply() writes to disk in the background, but a later read in this process already sees
        // the new value.
        PrefProvider.INSTANCE.getPrefs().edit().putBoolean(Config.DATA_COLLECTION_ENABLED.key(), enable).apply();
    }
}
