/*
 * Singleton that forwards ready ads to the game's listeners, with one slot per ad type. Setting a
 * listener replaces the previous one, and passing null clears it. An ad that arrives while no
 * listener is set is logged and then dropped, not queued.
 */
package com.talrator.mysdk.core.advertising;

import com.talrator.mysdk.api.advertising.AdReadyListener;
import com.talrator.mysdk.api.advertising.InterstitialAd;
import com.talrator.mysdk.api.advertising.RewardedVideoAd;
import com.talrator.mysdk.core.log.Logger;

/**
 * Keeps the game's ad listeners; an ad network reports its ready ads here, on any thread.
 */
public enum AdvertisingManager {
    INSTANCE;

    private static final Logger logger = Logger.getLogger(AdvertisingManager.class);

    /**
     * Volatile because ad networks report from any thread while the game sets the listeners, so
     * each read sees the latest listener.
     */
    private volatile AdReadyListener<InterstitialAd> interstitialAdListener;
    private volatile AdReadyListener<RewardedVideoAd> rewardedVideoAdListener;

    public void setInterstitialAdStatusListener(AdReadyListener<InterstitialAd> listener) {
        interstitialAdListener = listener;
    }

    public void setRewardedVideoAdStatusListener(AdReadyListener<RewardedVideoAd> listener) {
        rewardedVideoAdListener = listener;
    }

    public void onInterstitialAdReady(InterstitialAd ad) {
        // Reads the field once, so a concurrent clear cannot make it null between the check and
        // the call. The listener runs on the thread that reported the ad.
        AdReadyListener<InterstitialAd> listener = interstitialAdListener;
        logger.i("MySDK_Advertising", "Interstitial ad ready, listener set: " + (listener != null));
        if (listener != null) {
            listener.onAdReady(ad);
        }
    }

    public void onRewardedVideoAdReady(RewardedVideoAd ad) {
        AdReadyListener<RewardedVideoAd> listener = rewardedVideoAdListener;
        logger.i("MySDK_Advertising", "Rewarded video ad ready, listener set: " + (listener != null));
        if (listener != null) {
            listener.onAdReady(ad);
        }
    }
}
