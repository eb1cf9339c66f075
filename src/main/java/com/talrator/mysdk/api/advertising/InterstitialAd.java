package com.talrator.mysdk.api.advertising;

import android.app.Activity;

/**
 * A loaded interstitial ad, handed out by an ad network through the AdvertisingManager.
 */
public interface InterstitialAd {
    void show(Activity activity);
}
