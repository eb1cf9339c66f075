/*
 * Tests BillingService against a backend started per test, with the session initialized before
 * each test, plus the WeChat biller end to end. The Results collector from
 * BillingWithoutSessionTest gathers answers in arrival order. await removes the head, so repeated
 * awaits on one list read successive answers. Covered are: a missing WeChat app, preparing and
 * paying, foreign replies on the response topic, error replies, status queries, goods
 * confirmation, and payment confirmation listeners.
 */
package com.talrator.mysdk.core.billing;

import static com.talrator.mysdk.core.billing.BillingWithoutSessionTest.initial;
import static com.obnevex.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.obnevex.TestSupport;
import com.talrator.backend.BackendStandIn;
import com.talrator.mysdk.api.billing.GoodsConfirmResult;
import com.talrator.mysdk.api.util.ErrorResponse;
import com.talrator.mysdk.core.R;
import com.talrator.mysdk.core.billing.BillingWithoutSessionTest.Results;
import com.talrator.mysdk.core.session.SessionInitManager;
import com.talrator.plugins.wechat.billing.WeChatBiller;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingServiceTest {
    private static final BillingService billing = BillingService.INSTANCE;
    private BackendStandIn backend;

    @Before
    public void setUp() throws Exception {
        TestSupport.useBroker();
        backend = TestSupport.startBackend();
        // Waiting for INITIALIZED keeps the calls below off the not-initialized path that
        // BillingWithoutSessionTest checks.
        SessionInitManager.INSTANCE.initializeSession(app());
        TestSupport.waitFor(() -> SessionInitManager.INSTANCE.getState() == SessionInitManager.State.INITIALIZED);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * This blocks until the list gets an entry and then removes it, so the next call sees the
     * following answer.
     */
    private static Object await(List<Object> results) {
        TestSupport.waitFor(() -> !results.isEmpty());
        return results.remove(0);
    }

    /**
     * An ErrorResponse in place of a ServerPurchaseResult fails here with a ClassCastException.
     */
    private static String receipt(List<Object> results) {
        return ((ServerPurchaseResult) await(results)).getPayInfo().getOrderID();
    }

    private static PreparedPayInfo prepare(InitializedPayInfo info) {
        Results<PreparedPayInfo> prepared = new Results<>();
        billing.preparePurchase(info, prepared);
        return (PreparedPayInfo) await(prepared);
    }

    private static PreparedPayInfo prepare(String requestId) throws Exception {
        // The vendor payload carries an app ID and a merchant ID for the wechat3 biller.
        return prepare(new InitializedPayInfo.Builder("wechat3", initial(requestId))
                .withVendorPayload(new JSONObject().put("appid", "wx1").put("mchid", "m1")).build());
    }

    @Test
    public void weChatPurchaseFromInitialPayInfoToPayResult() throws Exception {
        TestSupport.startMainActivity();
        WeChatBiller biller = WeChatBiller.create(app());
        Results<InitializedPayInfo> initialized = new Results<>();
        biller.initialize(initial("order-1"), initialized);
        // Idling runs the posted failure callback and the toast telling the user that WeChat is
        // not installed.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BillerErrorCode.BILLER_FAIL.getErrCodeInt(), ((ErrorResponse) initialized.remove(0)).getErrCode());
        assertEquals(app().getString(R.string.my_billing_wechat_not_install_text), ShadowToast.getTextOfLatestToast());

        BillingWithoutSessionTest.installWeChat();
        biller.initialize(initial("order-1"), initialized);
        // The failure entry was already removed, so index 0 holds the second initialize's result.
        PreparedPayInfo info = prepare((InitializedPayInfo) initialized.get(0));
        Results<BillerPurchaseResult> paid = new Results<>();
        biller.doBilling(info, paid);
        Intent toWeChat = shadowOf(app()).getNextStartedActivity();
        assertEquals("com.tencent.mm", toWeChat.getComponent().getPackageName());
        // The intent is addressed to the WeChat package and carries the prepay_id from the
        // prepared result.
        assertEquals(info.getResult().getString("prepay_id"), toWeChat.getStringExtra("_wxapi_payreq_prepayid"));

        // A simulated ERR_OK reply for the order ID reaches the biller's callback as
        // BILLER_SUCCESS.
        BillingWithoutSessionTest.payResponse(info.getOrderID(), BaseResp.ErrCode.ERR_OK);
        assertEquals(BillerErrorCode.BILLER_SUCCESS, ((BillerPurchaseResult) paid.get(0)).getErrorCode());
    }

    @Test
    public void preparePurchaseSkipsAnotherRequestsReplyOnThePlayerTopic() throws Exception {
        backend.on("initialize_payment", request -> {
            // A response for another request_id is published on the same response topic before the
            // real reply, and preparePurchase must skip it.
            backend.publish(request.responseTopic, new JSONObject().put("kind", "response")
                    .put("request_id", "another-request").put("event_type", "other").put("payload", new JSONObject()));
            request.reply("payment-initialized", new JSONObject().put("success", true).put("receipt_id", "r-1")
                    .put("vendor_payload", new JSONObject()).put("result", new JSONObject()));
        });
        Results<PreparedPayInfo> prepared = new Results<>();
        billing.preparePurchase(new InitializedPayInfo.Builder("wechat3", initial("order-x")).build(), prepared);
        assertEquals("r-1", ((PreparedPayInfo) await(prepared)).getOrderID());
        // After idling, the list is still empty, so the foreign message added no second answer.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, prepared.size());
    }

    @Test
    public void purchaseStatusErrorReplyFailsTheQuery() {
        backend.on("payment/v1/query", request -> request.error("unavailable"));
        Results<ServerPurchaseResult> status = new Results<>();
        billing.requestPurchaseStatus("r-1", status);
        assertEquals(BillingServiceErrorCode.SERVER_ERROR_RESPONSE.getErrCodeInt(), ((ErrorResponse) await(status)).getErrCode());
    }

    @Test
    public void reportedSuccessConfirmsItsOrderOnly() throws Exception {
        String a = prepare("order-a").getOrderID();
        String b = prepare("order-b").getOrderID();
        Results<ServerPurchaseResult> confirmed = new Results<>();
        // The listener watches receipt a only, so b's success report, sent first, must not reach
        // it.
        billing.createPaymentConfirmationListener(a, confirmed).startListening();

        Results<ServerPurchaseResult> status = new Results<>();
        billing.requestPurchaseStatus(b, status);
        // Status for b is returned while b is still unpaid.
        assertEquals(b, receipt(status));
        billing.requestPurchaseStatus("no-such-receipt", status);
        assertEquals(BillingServiceErrorCode.UNKNOWN_ORDER.getErrCodeInt(), ((ErrorResponse) await(status)).getErrCode());
        Results<Void> goods = new Results<>();
        billing.confirmGoods(new GoodsConfirmRequest("app", "wechat3", b, null, null), "g1", goods);
        // Confirming goods before payment fails, and the failure arrives as an Integer code
        // through onFailure(int, String).
        assertEquals(BillingServiceErrorCode.SERVER_ERROR_RESPONSE.getErrCodeInt(), await(goods));

        Results<OpenPurchaseResult> reported = new Results<>();
        billing.reportPaymentResult(new OpenPurchaseResult("wechat3", b, BillerErrorCode.BILLER_SUCCESS, null, null), reported);
        billing.reportPaymentResult(new OpenPurchaseResult("wechat3", a, BillerErrorCode.BILLER_SUCCESS, "ok", null), reported);
        assertEquals(a, receipt(confirmed));
        TestSupport.waitFor(() -> reported.size() == 2);

        // This overload finds the order by vendor and request ID instead of by receipt.
        billing.requestPurchaseStatus("wechat3", "order-a", status);
        assertEquals(a, receipt(status));
        billing.confirmGoods(new GoodsConfirmRequest("app", "wechat3", a, null, null), "g2", goods);
        // Once a is paid, confirming its goods succeeds with a's receipt ID.
        assertEquals(a, ((GoodsConfirmResult) await(goods)).getReceiptId());
    }
}
