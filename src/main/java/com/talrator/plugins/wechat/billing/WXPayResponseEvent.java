package com.talrator.plugins.wechat.billing;

import com.tencent.mm.opensdk.modelpay.PayResp;

/**
 * Posted on the EventBus by the pay entry activity when WeChat answers a pay request.
 */
public class WXPayResponseEvent {
    private final PayResp payResp;

    public WXPayResponseEvent(PayResp payResp) {
        this.payResp = payResp;
    }

    public PayResp getPayResp() {
        return payResp;
    }
}
