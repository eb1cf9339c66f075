/*
 * Stand-in for the ad network (an outside ad service whose SDK is not part of this project).
 * Once a run or test calls start(), it loads one ad of each kind the settings allow, on its own
 * thread as a network SDK would, and reports each ready ad to AdvertisingManager. Showing an ad
 * opens a plain dialog.
 */
package com.talrator.adnetwork;

import android.app.Activity;
import android.app.AlertDialog;

import com.talrator.mysdk.api.Advertising;
import com.talrator.mysdk.api.advertising.InterstitialAd;
import com.talrator.mysdk.api.advertising.RewardedVideoAd;
import com.talrator.mysdk.core.advertising.AdvertisingManager;
import com.talrator.mysdk.core.log.Logger;

public final class AdNetworkStandIn {

    private static final Logger logger = Logger.getLogger(AdNetworkStandIn.class);

    private AdNetworkStandIn() {
    }

    public static void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (Advertising.areInterstitialAdsEnabled()) {
                    logger.i("AdNetwork", "Interstitial ad loaded");
                    AdvertisingManager.INSTANCE.onInterstitialAdReady(new InterstitialAd() {
                        @Override
                        public void show(Activity activity) {
                            showAd(activity, "Interstitial ad");
                        }
                    });
                }
                if (Advertising.areRewardedVideoAdsEnabled()) {
                    logger.i("AdNetwork", "Rewarded video ad loaded");
                    AdvertisingManager.INSTANCE.onRewardedVideoAdReady(new RewardedVideoAd() {
                        @Override
                        public void show(Activity activity) {
                            showAd(activity, "Rewarded video ad");
                        }
                    });
                }
            }
        }, "AdNetworkStandIn").start();
    }

    private static void showAd(final Activity activity, final String title) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity).setTitle(title).setMessage("(ad network stand-in)")
                        .setPositiveButton("Close", null).show();
            }
        });
    }
}
