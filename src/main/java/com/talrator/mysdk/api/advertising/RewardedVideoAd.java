package com.talrator.mysdk.api.advertising;

import android.app.Activity;

/**
 * A loaded rewarded video ad, handed out by an ad network through the AdvertisingManager.
 */
public interface RewardedVideoAd {
    void show(Activity activity);
}
