/*
 * Exposes ad-readiness listeners and ad-permission flags as static calls. Each listener setter
 * wraps the caller's listener in a new listener registered with AdvertisingManager. When the
 * manager reports a ready ad, the wrapper asks MainActivityExecutor for the main activity and
 * posts the caller's callback to that activity's UI thread, so callers can touch views from it.
 * The two flag getters read booleans from the shared preferences supplied by PrefProvider and fall
 * back to the Config default when the key is absent.
 */
package com.talrator.mysdk.api;

import android.app.Activity;
import android.content.SharedPreferences;

import com.talrator.mysdk.api.advertising.AdReadyListener;
import com.talrator.mysdk.api.advertising.InterstitialAd;
import com.talrator.mysdk.api.advertising.RewardedVideoAd;
import com.talrator.mysdk.core.advertising.AdvertisingManager;
import com.talrator.mysdk.core.app.MainActivityExecutor;
import com.talrator.mysdk.core.data.sharedpreferences.PrefProvider;
import com.talrator.mysdk.core.settings.Config;

public class Advertising {
    /**
     * Registers a listener that is notified on the UI thread of the main activity
     * when an interstitial ad is ready.
     *
     * @param interstitalAdStatusListener Interstitial ad status listener
     */
    public static void setInterstitialAdStatusListener(final AdReadyListener<InterstitialAd> interstitalAdStatusListener) {
        // The caller's listener is never handed to the manager; only this wrapper is. The wrapper
        // captures the ad as final so the inner runnable can pass the same reference on after both
        // hops.
        AdvertisingManager.INSTANCE.setInterstitialAdStatusListener(new AdReadyListener<InterstitialAd>() {
            @Override public void onAdReady(final InterstitialAd ad) {
                MainActivityExecutor.INSTANCE.executeInMainActivity(new MainActivityExecutor.Task() {
                    @Override public void execute(final Activity activity) {
                        activity.runOnUiThread(new Runnable() {
                            @Override public void run() {
                                interstitalAdStatusListener.onAdReady(ad);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Registers a listener that is notified on the UI thread of the main activity
     * when a rewarded video ad is ready.
     *
     * @param rewardedVideoAdStatusListener Rewarded video ad status listener
     */
    public static void setRewardedVideoAdStatusListener(final AdReadyListener<RewardedVideoAd> rewardedVideoAdStatusListener) {
        // Same two-hop delivery as the interstitial setter, typed for rewarded video ads.
        AdvertisingManager.INSTANCE.setRewardedVideoAdStatusListener(new AdReadyListener<RewardedVideoAd>() {
            @Override public void onAdReady(final RewardedVideoAd ad) {
                MainActivityExecutor.INSTANCE.executeInMainActivity(new MainActivityExecutor.Task() {
                    @Override public void execute(final Activity activity) {
                        activity.runOnUiThread(new Runnable() {
                            @Override public void run() {
                                rewardedVideoAdStatusListener.onAdReady(ad);
                            }
                        });
                    }
                });
            }
        });
    }

    public static boolean areRewardedVideoAdsEnabled() {
        SharedPreferences prefs = PrefProvider.INSTANCE.getPrefs();
        // The Config entry supplies both the preference key and the fallback. Its default is cast
        // to boolean, so it must be stored as a Boolean or the cast throws.
        return prefs.getBoolean(Config.ADS_REWARDED_VIDEOS_ALLOWED.key(), (boolean) Config.ADS_REWARDED_VIDEOS_ALLOWED.defValue());
    }

    public static boolean areInterstitialAdsEnabled() {
        SharedPreferences prefs = PrefProvider.INSTANCE.getPrefs();
        // Same lookup as above with the interstitial entry, so it returns whatever was last
        // written under that key.
        return prefs.getBoolean(Config.ADS_INTERSTITIALS_ALLOWED.key(), (boolean) Config.ADS_INTERSTITIALS_ALLOWED.defValue());
    }

    /**
     * Private constructor keeps the class static-only.
     */
    private Advertising() {
        /* static class */
    }
}
