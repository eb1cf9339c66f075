/*
 * Singleton gate for analytics events. On every call, notifyEvent reads the data collection switch
 * from shared preferences, using the config default when it is unset. Accepted events are written
 * to the log.
 */
package com.talrator.mysdk.core.analytics;

import com.talrator.mysdk.api.analytics.AnalyticsEvent;
import com.talrator.mysdk.core.data.sharedpreferences.PrefProvider;
import com.talrator.mysdk.core.log.Logger;
import com.talrator.mysdk.core.settings.Config;

public enum AnalyticsManager {
    INSTANCE;

    private static final Logger logger = Logger.getLogger(AnalyticsManager.class);

    /**
     * Logs the event; events are dropped while data collection is switched off.
     */
    public void notifyEvent(AnalyticsEvent event) {
        if (!PrefProvider.INSTANCE.getPrefs().getBoolean(Config.DATA_COLLECTION_ENABLED.key(),
                (Boolean) Config.DATA_COLLECTION_ENABLED.defValue())) {
            return;
        }
        logger.i("MySDK_Analytics", "event: " + event);
    }
}
