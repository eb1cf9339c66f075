package com.talrator.mysdk.core.settings;

import java.util.Locale;

/**
 * SDK settings. Each key is both the preference key and the name of the application meta-data
 * entry that AppStartup copies into the preferences.
 */
public enum Config {
    APP_ID(null),
    CHANNEL_ID(null),
    INSTALLATION_ID(null),
    MAIN_ACTIVITY("com.unity3d.player.UnityPlayerActivity"),
    TARGET_LOCATION(null),
    CHECK_FOR_UPDATES(false),
    SHOW_DEBUG_DIALOG(false),
    ADS_INTERSTITIALS_ALLOWED(false),
    ADS_REWARDED_VIDEOS_ALLOWED(false),
    SHOW_CROSSPROMO_ON_EXIT(false),
    CUSTOMER_SUPPORT_ALLOWED(false),
    PREFERRED_LOGIN_SYSTEM(null),
    LOCAL_PLAYER_ID(null),
    FORCE_SKIP_LOGIN(false),
    FORCE_MULTILOGIN(false),
    MULTILOGIN_SKIP_LOGIN(false),
    IN_GAME_LOGIN_SUPPORTED(false),
    MQTT_SERVER_URI(null),
    UPDATE_URL(null),
    CROSSPROMO_LINK(null),
    PP_TOS_ACCEPTED(false),
    DATA_COLLECTION_ENABLED(true),
    CHANNEL_ANALYTICS_SUPPORTED(false);

    private final Object defValue;

    Config(Object defValue) {
        this.defValue = defValue;
    }

    public String key() {
        return name().toLowerCase(Locale.ROOT);
    }

    public Object defValue() {
        return defValue;
    }
}
