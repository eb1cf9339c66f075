/*
 * Base for the WeChat pay entry activity. Each incoming intent, whether it arrives at creation or
 * when the activity is reused, is passed to the shared IWXAPI, which calls back onReq or onResp. A
 * PayResp for the pay command closes the activity and is posted on the EventBus as a
 * WXPayResponseEvent, which WeChatBiller matches against its pending orders.
 */
package com.talrator.plugins.wechat.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.talrator.mysdk.core.log.Logger;
import com.talrator.mysdk.core.util.eventbus.EventBus;
import com.talrator.plugins.wechat.WeChatInit;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public abstract class BaseWXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private final static Logger logger = Logger.getLogger(BaseWXPayEntryActivity.class);

    private String payRespToString(PayResp payResp) {
        return "PayResp{" +
                "prepayId='" + payResp.prepayId + '\'' +
                ", returnKey='" + payResp.returnKey + '\'' +
                ", extData='" + payResp.extData + '\'' +
                ", errCode=" + payResp.errCode +
                ", errStr='" + payResp.errStr + '\'' +
                ", transaction='" + payResp.transaction + '\'' +
                ", openId='" + payResp.openId + '\'' +
                '}';
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.i("MySDK_Billing", "WXPayEntryActivity onCreate");
        // Requires WeChatInit.initialize to have run in this process. If no API is set, getWXApi
        // returns null and this line throws.
        WeChatInit.getWXApi().handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        logger.i("MySDK_Billing", "WXPayEntryActivity onNewIntent");
        // setIntent keeps getIntent in step with the newest intent before that intent is handled.
        setIntent(intent);
        WeChatInit.getWXApi().handleIntent(intent, this);
    }

    // onReq is not interested
    @Override
    public void onReq(BaseReq baseReq) {
        logger.i("MySDK_Billing", "onReq: " + baseReq);
    }

    @Override
    public void onResp(BaseResp baseResp) {
        // Other response types are ignored and leave the activity open. A PayResp of any type
        // finishes the activity, but only the pay command is posted.
        if (baseResp instanceof PayResp) {
            PayResp payResp = (PayResp) baseResp;
            logger.i("MySDK_Billing", "onResp: received Response: " + payRespToString(payResp));
            // закрываем и шлем ивент где обрабатываем в WeChatBiller
            finish();
            if (payResp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
                EventBus.getDefault().post(new WXPayResponseEvent(payResp));
            }
        }
    }
}
