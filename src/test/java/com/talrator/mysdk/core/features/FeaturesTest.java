/*
 * Checks the Features facade and advertising: cross-promo, rating, sharing, customer support, the
 * analytics switch, ad readiness, promo codes, and server checks without a session. Callback
 * results go into the shared list got in arrival order, so each test asserts the whole sequence at
 * once. No backend is started, so server-bound checks fail.
 */
package com.talrator.mysdk.core.features;

import static com.obnevex.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.*;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import com.talrator.adnetwork.AdNetworkStandIn;
import com.talrator.mysdk.api.*;
import com.talrator.mysdk.api.advertising.*;
import com.talrator.mysdk.api.analytics.AnalyticsEvent;
import com.talrator.mysdk.api.features.crosspromo.*;
import com.talrator.mysdk.api.features.promocode.*;
import com.talrator.mysdk.api.features.textvalidation.*;
import com.talrator.mysdk.core.R;
import com.talrator.mysdk.core.analytics.AnalyticsManager;
import com.talrator.mysdk.core.data.sharedpreferences.PrefProvider;
import com.talrator.mysdk.core.settings.Config;
import com.talrator.mysdk.core.ui.dialog.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class FeaturesTest {
    private final List<Object> got = new ArrayList<>();
    private final PromoCodeCheckCallback cb = new PromoCodeCheckCallback() {
        @Override public void onResult(String code, ResultCode r) { got.add(r); }
    };

    /**
     * Registers a viewer activity for VIEW on the URL so the package manager can resolve it.
     * Link-opening features need this.
     */
    private void addApp(String url) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.other";
        info.activityInfo.name = "Viewer";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), info);
    }

    /**
     * The started intent wraps the actual send intent in EXTRA_INTENT, as a chooser does.
     */
    private Intent shared(Activity a) {
        return shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void crossPromoOkAndErrors() {
        Activity a = startMainActivity();
        CrossPromoCallback promo = new CrossPromoCallback() {
            @Override public void onCancel() { }
            @Override public void onError(CrossPromoErrorCode e) { got.add(e); }
            @Override public void onOk() { got.add("ok"); }
        };
        // With no link the result is NO_LINK; with a link but no app, NO_APP. Only after addApp is
        // the dialog shown, and its positive button opens the link and reports ok.
        Features.CrossPromo.showCrossPromo(promo);
        String link = "https://example.com/more";
        PrefProvider.INSTANCE.getPrefs().edit().putString(Config.CROSSPROMO_LINK.key(), link).commit();
        Features.CrossPromo.showCrossPromo(promo);
        addApp(link);
        Features.CrossPromo.showCrossPromo(promo);
        ((CustomOptionDialog) latestDialog()).positiveButton.performClick();
        assertEquals(link, shadowOf(a).getNextStartedActivity().getDataString());
        assertEquals(List.of(CrossPromoErrorCode.NO_LINK, CrossPromoErrorCode.NO_APP, "ok"), got);
    }

    @Test
    public void rateGameOnlyWithStoreApp() {
        Activity a = startMainActivity();
        String store = "market://details?id=" + a.getPackageName();
        // With no app for the store URL, rating starts nothing.
        Features.RateGame.doRateGame();
        assertNull(shadowOf(a).getNextStartedActivity());
        addApp(store);
        Features.RateGame.doRateGame();
        assertEquals(store, shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void sharesUrlAndBitmapPictures() {
        Activity a = startMainActivity();
        Features.Social.shareTextAndPicture("hi", "https://example.com/p.png");
        Intent send = shared(a);
        assertEquals("hi", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.parse("https://example.com/p.png"), send.getParcelableExtra(Intent.EXTRA_STREAM));
        // A bitmap is shared as a content Uri, while a URL string is passed on as the stream Uri
        // itself.
        Features.Social.shareTextAndPicture("yo", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        assertEquals("content", ((Uri) shared(a).getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
    }

    @Test
    public void supportDialogShowsAppId() {
        startMainActivity();
        Features.CustomerSupport.showCustomerSupportDialog();
        String text = ((CustomMsgDialog) latestDialog()).msgTextView.getText().toString();
        assertTrue(text, text.contains("talrator-demo"));
    }

    @Test
    public void dataCollectionSwitchSilencesAnalytics() {
        // One event logs one line under the analytics tag. After collection is disabled, the
        // second event logs nothing, so the count stays at 1.
        AnalyticsManager.INSTANCE.notifyEvent(new AnalyticsEvent("E", "t", null));
        assertEquals(1, ShadowLog.getLogsForTag("MySDK_Analytics").size());
        Features.ChannelAnalytics.setDataCollectionEnabled(false);
        AnalyticsManager.INSTANCE.notifyEvent(new AnalyticsEvent("E", "t", null));
        assertEquals(1, ShadowLog.getLogsForTag("MySDK_Analytics").size());
    }

    @Test
    public void readyAdsReachListenersOnlyWhenAllowed() {
        startMainActivity();
        // Interstitials are disallowed before the ad network starts, so only the rewarded video ad
        // reaches its listener.
        PrefProvider.INSTANCE.getPrefs().edit().putBoolean(Config.ADS_INTERSTITIALS_ALLOWED.key(), false).commit();
        Advertising.setInterstitialAdStatusListener(new AdReadyListener<InterstitialAd>() {
            @Override public void onAdReady(InterstitialAd ad) { got.add(ad); }
        });
        Advertising.setRewardedVideoAdStatusListener(new AdReadyListener<RewardedVideoAd>() {
            @Override public void onAdReady(RewardedVideoAd ad) { got.add(ad); }
        });
        AdNetworkStandIn.start();
        waitFor(() -> !got.isEmpty());
        assertEquals(1, got.size());
        assertTrue(got.get(0) instanceof RewardedVideoAd);
    }

    @Test
    public void promoCodeLocalChecksDialogAndTexts() {
        Activity a = startMainActivity();
        Features.PromoCode.getDefaultPromoCodeDialog().show(a, cb);
        // Confirming with an empty field gives EMPTY_CODE, cancelling gives CANCELLED once the
        // looper idles, and "AB-CD" fails the local check.
        latestDialog().findViewById(R.id.my_features_promocode_ok).performClick();
        Features.PromoCode.getDefaultPromoCodeDialog().show(a, cb);
        latestDialog().findViewById(R.id.my_features_promocode_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Features.PromoCode.getPromoCodeHandler().checkPromoCode("AB-CD", cb);
        assertEquals(List.of(ResultCode.EMPTY_CODE, ResultCode.CANCELLED, ResultCode.LOCAL_CHECK_FAIL), got);
        for (ResultCode r : ResultCode.values()) {
            // VALID gets the success title, CANCELLED an empty title, and every other result the
            // error title; every result has non-empty text.
            int title = r == ResultCode.VALID ? R.string.my_label_promocode_dialog_success_title : R.string.my_label_promocode_dialog_error_title;
            assertEquals(r == ResultCode.CANCELLED ? "" : a.getString(title), Features.PromoCode.getPromoCodeDialogTitleForResultCode(r));
            assertFalse(Features.PromoCode.getPromoCodeDialogTextForResultCode(r).isEmpty());
        }
    }

    @Test
    public void serverChecksFailWithoutSession() {
        startMainActivity();
        // This code passes the local checks, so it reaches the server path and fails with
        // CHECK_FAIL, as text validation does, since no session exists.
        Features.PromoCode.getPromoCodeHandler().checkPromoCode("WELCOME", cb);
        Features.TextValidation.validateText("hello", new TextValidationCallback() {
            @Override public void onTextValidation(TextValidationResult r) { got.add(r.getResultCode()); }
        });
        assertEquals(List.of(ResultCode.CHECK_FAIL, TextValidationResult.ResultCode.CHECK_FAILED), got);
    }
}
