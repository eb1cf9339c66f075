/*
 * Runs WeChat in-app payments for the billing core in three steps. initialize makes sure the
 * shared IWXAPI exists and the WeChat app is installed, then builds the vendor payload for the
 * server. doBilling turns the server's prepared response into a PayReq, records a PendingPurchase
 * under its order id and launches WeChat. The outcome comes back by one of two routes that share
 * the weChatBillingLaunched flag. One is a WXPayResponseEvent from the pay entry activity, matched
 * by order id. The other is the main activity resuming while the flag is still set, which is
 * reported as a cancel of the last purchase.
 */
package com.talrator.plugins.wechat.billing;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talrator.mysdk.api.billing.PayInfo;
import com.talrator.mysdk.api.util.ErrorResponse;
import com.talrator.mysdk.core.app.ForegroundActivityExecutor;
import com.talrator.mysdk.core.billing.Biller;
import com.talrator.mysdk.core.billing.BillerErrorCode;
import com.talrator.mysdk.core.billing.BillerPurchaseResult;
import com.talrator.mysdk.core.billing.InitialPayInfo;
import com.talrator.mysdk.core.billing.InitializedPayInfo;
import com.talrator.mysdk.core.billing.OpenPurchaseResult;
import com.talrator.mysdk.core.billing.PreparedPayInfo;
import com.talrator.mysdk.core.data.sharedpreferences.PrefProvider;
import com.talrator.mysdk.core.log.Logger;
import com.talrator.mysdk.core.settings.Config;
import com.talrator.mysdk.core.util.Callback;
import com.talrator.mysdk.core.util.MetaDataReader;
import com.talrator.mysdk.core.util.eventbus.EventBus;
import com.talrator.mysdk.core.util.eventbus.Subscribe;
import com.talrator.plugins.wechat.WeChatInit;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WeChatBiller implements Biller {
    private static final String BILLER_NAME = "wechat3";
    private final static Logger logger = Logger.getLogger(WeChatBiller.class);
    private final Context context;
    private final String appId;
    private final String mchId;
    /**
     * Pending purchases keyed by order id, which doBilling also sends as PayReq.extData. Entries
     * are removed only when a matching response event arrives.
     */
    private final Map<String, PendingPurchase> orderIdToPendingPurchaseMap = new HashMap<>();
    /**
     * True only between a successful sendReq and either the response event or the next resume of
     * the main activity. Both of those paths clear it.
     */
    private boolean weChatBillingLaunched = false;
    /**
     * The most recent purchase. The resume-based cancel path uses it because that path has no
     * order id to look up.
     */
    private PendingPurchase lastPendingPurchase;

    /**
     * Keeps the application context, but the lifecycle registration casts the argument itself, so
     * the caller must pass the Application object; any other Context throws ClassCastException.
     * Both meta-data ids are read once, here.
     */
    private WeChatBiller(Context context) {
        this.context = context.getApplicationContext();

        this.appId = MetaDataReader.getString(context, "wechat_app_id");
        this.mchId = MetaDataReader.getString(context, "wechat_mch_id");

        ((Application) context).registerActivityLifecycleCallbacks(new WeChatBillerLifecycleCallbacks());
    }

    /**
     * Registering with the EventBus is what lets onWXPayResponseEvent receive the events that
     * BaseWXPayEntryActivity posts.
     */
    public static WeChatBiller create(Context context) {
        WeChatBiller biller = new WeChatBiller(context);
        EventBus.getDefault().register(biller);
        return biller;
    }

    @Override
    public String getBillerName() {
        return BILLER_NAME;
    }

    @Override
    public void initialize(InitialPayInfo payInfo, Callback<InitializedPayInfo, ErrorResponse> callback) {
        // On first use the API is built, and initialize calls itself again from the callback.
        // WeChatInit sets the API before calling back, so the second pass skips this branch and
        // cannot loop.
        if (!WeChatInit.isInitialized()) {
            WeChatInit.initialize(context, new Callback<IWXAPI, ErrorResponse>() {
                @Override
                public void onResponse(IWXAPI response) {
                    initialize(payInfo, callback);
                }

                @Override
                public void onFailure(ErrorResponse errorResponse) {
                    callback.onFailure(errorResponse);
                }
            });
            return;
        }
        if (!WeChatInit.getWXApi().isWXAppInstalled()) {
            logger.e("MySDK_Billing", "WXApp not installed!");
            // The toast is queued on the foreground activity's UI thread, and the failure is
            // returned at once without waiting for it.
            ForegroundActivityExecutor.INSTANCE.executeInActivity(new ForegroundActivityExecutor.Task() {
                @Override
                public void execute(Activity activity) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, com.talrator.mysdk.core.R.string.my_billing_wechat_not_install_text, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
            callback.onFailure(new ErrorResponse(BillerErrorCode.BILLER_FAIL.getErrCodeInt(), "WXApp not installed!"));
            return;
        }
        // The request id becomes out_trade_no, and getAmountFen goes into amount.total with
        // currency CNY. For example, 600 gives amount {"total":600,"currency":"CNY"}. A
        // JSONException while building becomes BILLER_JSON_ERROR.
        try {
            JSONObject wxPayLoad = new JSONObject()
                    .put("appid", appId)
                    .put("mchid", mchId)
                    .put("description", payInfo.getIAPInfo().getDesc())
                    .put("out_trade_no", payInfo.getRequestID())
                    .put("notify_url", "")
                    .put("amount", new JSONObject()
                            .put("total", payInfo.getIAPInfo().getAmountFen())
                            .put("currency", "CNY"));

            callback.onResponse(new InitializedPayInfo.Builder(getBillerName(), payInfo)
                    .withVendorPayload(wxPayLoad)
                    .build());
        } catch (JSONException e) {
            callback.onFailure(new ErrorResponse(BillerErrorCode.BILLER_JSON_ERROR.getErrCodeInt(), "Failed to create vendor payload JSON: " + e));
        }
    }

    @Override
    public void getBillerOpenPurchases(Callback<List<OpenPurchaseResult>, ErrorResponse> callback) {
        // No open purchases are tracked here, so just return an empty list
        callback.onResponse(Collections.<OpenPurchaseResult>emptyList());
    }

    @Override
    public void doBilling(PreparedPayInfo preparedPayInfo, Callback<BillerPurchaseResult, ErrorResponse> callback) {
        try {
            logger.i("MySDK_Billing", "doBilling, preparedPayInfo: " + preparedPayInfo);
            // The prepared result must hold all seven string fields read below. A missing one
            // throws JSONException before any pending purchase is recorded, so that failure leaves
            // the map and the flag untouched.
            JSONObject wxResponse = preparedPayInfo.getResult();

            logger.i("MySDK_Billing", "Payload: " + wxResponse);

            PayReq payReq = new PayReq();
            payReq.appId = wxResponse.getString("app_id");
            payReq.partnerId = wxResponse.getString("partner_id");
            payReq.prepayId = wxResponse.getString("prepay_id");
            payReq.packageValue = wxResponse.getString("package");
            payReq.nonceStr = wxResponse.getString("nonce_str");
            payReq.timeStamp = wxResponse.getString("timestamp");
            payReq.sign = wxResponse.getString("signature");
            payReq.extData = preparedPayInfo.getOrderID();

            logger.i("MySDK_Billing", "Trying to launch wechat billing with payreq: " + payReq);
            // The purchase is recorded before sendReq, so a quick response already finds it.
            // Recording it also makes it the target of the resume-based cancel.
            lastPendingPurchase = new PendingPurchase(preparedPayInfo, callback);
            orderIdToPendingPurchaseMap.put(preparedPayInfo.getOrderID(), lastPendingPurchase);

            // The flag is raised only when sendReq returns true. After a false return the caller
            // gets BILLER_FAIL, and the resume check stays inactive.
            if (!WeChatInit.getWXApi().sendReq(payReq)) {
                logger.e("MySDK_Billing", "Failed to send payreq");
                callback.onFailure(new ErrorResponse(BillerErrorCode.BILLER_FAIL.getErrCodeInt(), "Failed to send payreq"));
            } else {
                logger.i("MySDK_Billing", "Payreq sent successfully");
                weChatBillingLaunched = true;
            }
        } catch (JSONException e) {
            logger.e("MySDK_Billing", "Failed to parse vendor payload JSON: " + e);
            callback.onFailure(new ErrorResponse(BillerErrorCode.BILLER_JSON_ERROR.getErrCodeInt(), "Failed to parse vendor payload JSON: " + e));
        }
    }

    @Subscribe
    public void onWXPayResponseEvent(WXPayResponseEvent event) {
        // Cleared first, even for unknown order ids, so the next resume of the main activity does
        // not also report a cancel.
        weChatBillingLaunched = false;

        PayResp payResp = event.getPayResp();
        // extData carries the order id set in doBilling (req.extData = preparedPayInfo.getOrderID())
        String orderId = payResp.extData;

        logger.i("MySDK_Billing", String.format("Checking if orderid %s exists in pending purchases: %s", orderId, orderIdToPendingPurchaseMap.keySet()));

        // A response with an unknown or already handled order id is dropped without calling any
        // callback. Because the entry is removed below, each order's callback fires at most once
        // from this path.
        if (!orderIdToPendingPurchaseMap.containsKey(orderId)) {
            logger.e("MySDK_Billing", String.format("OrderID %s was not found in pending purchases!", orderId));
            return;
        }

        logger.i("MySDK_Billing", "OrderID exists in pending purchases");
        PendingPurchase pendingPurchase = orderIdToPendingPurchaseMap.remove(orderId);

        // Starts as BILLER_UNKNOWN, so a code the switch does not list keeps that value. ERR_OK
        // maps to success, ERR_USER_CANCEL maps to cancel, and every other listed code maps to
        // BILLER_FAIL.
        BillerErrorCode errCode = BillerErrorCode.BILLER_UNKNOWN;
        switch (payResp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                logger.i("MySDK_Billing", "<WXPayEntryActivity.onResp> payment successful!");
                errCode = BillerErrorCode.BILLER_SUCCESS;
                break;
            case BaseResp.ErrCode.ERR_COMM:
                logger.e("MySDK_Billing", "<WXPayEntryActivity.onResp> payment error!" + payResp.transaction + " " + payResp.openId);
                errCode = BillerErrorCode.BILLER_FAIL;
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                logger.e("MySDK_Billing", "<WXPayEntryActivity.onResp> user cancelled!");
                errCode = BillerErrorCode.BILLER_CANCEL;
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                logger.e("MySDK_Billing", "<WXPayEntryActivity.onResp> User authentication failed!");
                errCode = BillerErrorCode.BILLER_FAIL;
                break;
            case BaseResp.ErrCode.ERR_SENT_FAILED:
                logger.e("MySDK_Billing", "<WXPayEntryActivity.onResp> Sent to WeChat app failed!");
                errCode = BillerErrorCode.BILLER_FAIL;
                break;
            case BaseResp.ErrCode.ERR_UNSUPPORT:
                logger.e("MySDK_Billing", "<WXPayEntryActivity.onResp> WeChat App unsupport this action!");
                errCode = BillerErrorCode.BILLER_FAIL;
                break;
            case BaseResp.ErrCode.ERR_BAN:
                logger.e("MySDK_Billing", "<WXPayEntryActivity.onResp> User has been banned!");
                errCode = BillerErrorCode.BILLER_FAIL;
                break;
            default:
                logger.e("MySDK_Billing", "<WXPayEntryActivity.onResp>unknown code " + payResp.errCode);
                break;
        }

        // The result carries the matched purchase's prepared pay info, with WeChat's errStr as its
        // message.
        BillerPurchaseResult result = new BillerPurchaseResult.Builder(pendingPurchase.getPayInfo(), errCode)
                .withMessage(payResp.errStr)
                .build();
        pendingPurchase.getCallback().onResponse(result);
    }

    /**
     * Hands back oldPayInfo unchanged, whatever the success flag says.
     */
    @Override
    public void consume(boolean success, PayInfo oldPayInfo, Callback<PayInfo, ErrorResponse> callback) {
        callback.onResponse(oldPayInfo);
    }

    @Override
    public JSONObject getGoodsConfirmVendorParams() {
        return null;
    }

    /**
     * Pairs the prepared pay info with the doBilling callback, so either result path can answer
     * the original caller. toString leaves the callback out.
     */
    private static class PendingPurchase {
        private final PreparedPayInfo payInfo;
        private final Callback<BillerPurchaseResult, ErrorResponse> callback;

        public PendingPurchase(PreparedPayInfo payInfo, Callback<BillerPurchaseResult, ErrorResponse> callback) {
            this.payInfo = payInfo;
            this.callback = callback;
        }

        public Callback<BillerPurchaseResult, ErrorResponse> getCallback() {
            return callback;
        }

        public PreparedPayInfo getPayInfo() {
            return payInfo;
        }

        @Override
        public String toString() {
            return "PendingPurchase{" +
                    "payInfo=" + payInfo +
                    '}';
        }
    }

    /**
     * Watches activity resumes to catch a return to the game that comes without any WeChat
     * response event.
     */
    private class WeChatBillerLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(@NonNull Activity activity) {
        }

        /**
         * Reads the main activity class name from saved preferences. If it equals the resumed
         * activity's canonical name while a launch is pending, lastPendingPurchase gets
         * BILLER_CANCEL and the flag is cleared so the cancel is reported once. For example, after
         * a successful sendReq the user comes back to the main activity without paying, no event
         * has cleared the flag, and the caller receives "user cancelled".
         */
        @Override
        public void onActivityResumed(@NonNull Activity activity) {
            String mainActivityClassname = PrefProvider.INSTANCE.getPrefs()
                    .getString(Config.MAIN_ACTIVITY.key(), "" + Config.MAIN_ACTIVITY.defValue());
            if (mainActivityClassname != null && mainActivityClassname.equals(activity.getClass().getCanonicalName()) &&
                    weChatBillingLaunched) {
                BillerPurchaseResult result = new BillerPurchaseResult.Builder(
                        lastPendingPurchase.getPayInfo(), BillerErrorCode.BILLER_CANCEL)
                        .withMessage("user cancelled")
                        .build();
                lastPendingPurchase.getCallback().onResponse(result);
                weChatBillingLaunched = false;
            }
        }

        @Override
        public void onActivityPaused(@NonNull Activity activity) {
        }

        @Override
        public void onActivityStopped(@NonNull Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(@NonNull Activity activity) {
        }
    }
}
