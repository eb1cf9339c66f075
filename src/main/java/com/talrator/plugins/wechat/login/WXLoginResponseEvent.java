package com.talrator.plugins.wechat.login;

import com.tencent.mm.opensdk.modelmsg.SendAuth;

/**
 * Carries WeChat's login response from the entry activity to WeChatLoginSystem on the EventBus.
 */
public class WXLoginResponseEvent {
    private final SendAuth.Resp resp;

    public WXLoginResponseEvent(SendAuth.Resp resp) {
        this.resp = resp;
    }

    public SendAuth.Resp getResp() {
        return resp;
    }
}
