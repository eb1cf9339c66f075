/*
 * Receives WeChat SDK callbacks when WeChat returns to the app. onCreate and onNewIntent pass the
 * delivered intent to the shared API from WeChatInit, which calls back onReq or onResp on this
 * activity. For an auth response it logs a masked summary, finishes itself and posts a
 * WXLoginResponseEvent on the event bus, where WeChatLoginSystem picks up the result. Incoming
 * requests are only logged.
 */
package com.talrator.plugins.wechat.login;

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
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class BaseWXEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final Logger logger = Logger.getLogger(BaseWXEntryActivity.class);

    // The auth code is a credential, so it is masked in the log output
    private String sendAuthRespToString(SendAuth.Resp sendAuthResp) {
        // Only the code field is masked: a null code prints as null and any other value as ***, so
        // the log still shows whether a code arrived.
        return "SendAuthResp{" +
                "ErrCode=" + sendAuthResp.errCode +
                ",code='" + (sendAuthResp.code == null ? null : "***") +
                "',state='" + sendAuthResp.state +
                "',lang='" + sendAuthResp.lang +
                "',country='" + sendAuthResp.country +
                "',authResult=" + sendAuthResp.authResult +
                '}';
    }

    @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        logger.i("MySDK_Login", "WXEntryActivity onCreate");
        WeChatInit.getWXApi().handleIntent(getIntent(), this);
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        logger.i("MySDK_Login", "WXEntryActivity onNewIntent");
        // Replacing the stored intent keeps getIntent in step with the newest delivery instead of
        // the one the activity was first created with.
        setIntent(intent);
        WeChatInit.getWXApi().handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        logger.i("MySDK_Login", "WXEntryActivity onReq");
    }

    @Override
    public void onResp(BaseResp baseResp) {
        // Responses of any other type get no handling here, and the activity is not finished for
        // them.
        if (baseResp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            SendAuth.Resp sendAuthResp = (SendAuth.Resp) baseResp;
            logger.i("MySDK_Login", "WXEntryActivity onResp: received resp:" + sendAuthRespToString(sendAuthResp));

            // finish() only schedules the close, so the event post below still runs within this
            // callback.
            finish();

            if (sendAuthResp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
                // A hand over to WeChatLoginSystem:
                EventBus.getDefault().post(new WXLoginResponseEvent(sendAuthResp));
            }
        }
    }
}
