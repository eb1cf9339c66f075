/*
 * Tests billing entry points before any session exists and the WeChat biller's handling of pay
 * responses. It also supplies helpers used by BillingServiceTest: the Results collector, a fake
 * WeChat install, a simulated pay response, and InitialPayInfo built from a request ID. The
 * response helper goes through the open SDK's send path and the app's pay entry activity, as a
 * real reply would.
 */
package com.talrator.mysdk.core.billing;

import static com.obnevex.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.obnevex.TestSupport;
import com.obnevex.wxapi.WXPayEntryActivity;
import com.talrator.mysdk.api.billing.GoodsConfirmResult;
import com.talrator.mysdk.api.billing.GoodsConfirmResultCallback;
import com.talrator.mysdk.api.billing.IAPInfo;
import com.talrator.mysdk.api.billing.PayInfo;
import com.talrator.mysdk.api.util.ErrorResponse;
import com.talrator.mysdk.core.data.sharedpreferences.PrefProvider;
import com.talrator.mysdk.core.settings.Config;
import com.talrator.mysdk.core.util.Callback;
import com.talrator.plugins.wechat.billing.WeChatBiller;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class BillingWithoutSessionTest {
    /** Collects results, ErrorResponses and goods error codes. */
    static class Results<R> extends ArrayList<Object> implements Callback<R, ErrorResponse>, GoodsConfirmResultCallback {
        @Override public void onResponse(R r) { add(r); }
        @Override public void onFailure(ErrorResponse e) { add(e); }
        @Override public void onSuccess(GoodsConfirmResult r) { add(r); }
        @Override public void onFailure(int errCode, String errMsg) { add(errCode); }
    }

    static void installWeChat() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.tencent.mm";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.metaData = new Bundle();
        // BillingServiceTest shows the biller's initialize failing until this package is
        // installed.
        info.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.PayUI");
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    /** As WeChat answers: starts the pay entry activity with the PayResp. */
    static void payResponse(String orderId, int errCode) {
        PayResp resp = new PayResp();
        // extData carries the order ID, which the biller uses to match the response to its
        // purchase.
        resp.extData = orderId;
        resp.errCode = errCode;
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.bundle = new Bundle();
        resp.toBundle(args.bundle);
        args.bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        args.targetPkgName = app().getPackageName();
        args.targetClassName = WXPayEntryActivity.class.getName();
        args.content = "weixin://pay";
        // Clearing first makes the next started activity the one send() launched. Building and
        // setting it up runs its lifecycle so it handles the response.
        shadowOf(app()).clearNextStartedActivities();
        assertTrue(MMessageActV2.send(app(), args));
        Robolectric.buildActivity(WXPayEntryActivity.class, shadowOf(app()).getNextStartedActivity()).setup();
    }

    static InitialPayInfo initial(String requestId) {
        // The request ID appears both as the request ID and inside the custom ID, so each order is
        // distinct.
        return new InitialPayInfo(new PayInfo.Builder(new IAPInfo(600, "gems", "60 gems")).withCustomID("c-" + requestId).build(),
                requestId, null, "p1");
    }

    private static PreparedPayInfo prepared(String receiptId) throws Exception {
        JSONObject result = new JSONObject();
        // Each pay field is set to its own name, enough for doBilling to build a pay request
        // without a server.
        for (String key : "app_id partner_id prepay_id package nonce_str timestamp signature".split(" ")) {
            result.put(key, key);
        }
        return new PreparedPayInfo.Builder(new InitializedPayInfo.Builder("wechat3", initial("q")).build(),
                receiptId, new JSONObject(), result).build();
    }

    @Test
    public void entryPointsBeforeInitializeReportNotInitialized() {
        BillingService billing = BillingService.INSTANCE;
        Results results = new Results();
        billing.preparePurchase(new InitializedPayInfo.Builder("wechat3", initial("q")).build(), results);
        billing.reportPaymentResult(new OpenPurchaseResult("wechat3", "r", BillerErrorCode.BILLER_SUCCESS, null, null), results);
        billing.requestPurchaseStatus("r", results);
        billing.createPaymentConfirmationListener("r", results).startListening();
        // consumePurchase takes no callback, so only the four other calls add errors.
        billing.consumePurchase("wechat3", "r");
        assertEquals(4, results.size());
        for (Object error : results) {
            assertEquals(BillingServiceErrorCode.SERVICE_NOT_INITIALIZED.getErrCodeInt(), ((ErrorResponse) error).getErrCode());
        }
        results.clear();
        billing.confirmGoods(new GoodsConfirmRequest("app", "wechat3", "r", null, null), "g", results);
        // confirmGoods reports through the goods callback as an Integer with a different code.
        assertEquals(BillingServiceErrorCode.MQTT_SERVICE_ERROR.getErrCodeInt(), results.get(0));
    }

    @Test
    public void payResponsesAndReturnToGameReportEachPurchaseOnce() throws Exception {
        installWeChat();
        WeChatBiller biller = WeChatBiller.create(app());
        // The biller must be initialized before doBilling, and the result here is ignored.
        biller.initialize(initial("q"), new Results<InitializedPayInfo>());
        var game = Robolectric.buildActivity(TestSupport.GameActivity.class).setup();
        // The biller matches the main activity by its canonical name.
        PrefProvider.INSTANCE.getPrefs().edit().putString(Config.MAIN_ACTIVITY.key(), TestSupport.GameActivity.class.getCanonicalName()).commit();
        Results<BillerPurchaseResult> results = new Results<>();
        // Responses arrive in reverse order: r2 with 42 maps to BILLER_UNKNOWN, r1 with ERR_COMM
        // to BILLER_FAIL, and r0 with ERR_USER_CANCEL to BILLER_CANCEL.
        int[] codes = {BaseResp.ErrCode.ERR_USER_CANCEL, BaseResp.ErrCode.ERR_COMM, 42};
        for (int i = 0; i < codes.length; i++) {
            biller.doBilling(prepared("r" + i), results);
        }
        for (int i = codes.length - 1; i >= 0; i--) {
            payResponse("r" + i, codes[i]);
        }
        // A second reply for r0 and a reply for an order never started add nothing.
        payResponse("r0", BaseResp.ErrCode.ERR_OK);
        payResponse("unknown", BaseResp.ErrCode.ERR_OK);
        // Every started purchase has been answered by now, so returning to the game reports
        // nothing.
        game.pause().resume();
        // Without a pay response, the return to the game cancels the last purchase, once.
        biller.doBilling(prepared("r3"), results);
        biller.doBilling(prepared("r4"), results);
        game.pause().resume();
        game.pause().resume();

        String outcomes = "";
        for (Object r : results) {
            outcomes += ((BillerPurchaseResult) r).getPayInfo().getOrderID() + ((BillerPurchaseResult) r).getErrorCode();
        }
        assertEquals("r2BILLER_UNKNOWNr1BILLER_FAILr0BILLER_CANCELr4BILLER_CANCEL", outcomes);
    }
}
