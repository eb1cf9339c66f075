/*
 * Holds the single process-wide IWXAPI used by the WeChat plugin and builds it on demand; create
 * itself does no work. initialize reads the wechat_app_id meta-data, creates the API, registers
 * the app id with it and hands the API to the callback. isInitialized only checks that the static
 * field is set.
 */
package com.talrator.plugins.wechat;

import android.content.Context;

import androidx.annotation.NonNull;

import com.talrator.mysdk.api.util.ErrorResponse;
import com.talrator.mysdk.core.app.ForegroundActivityExecutorInitializer;
import com.talrator.mysdk.core.plugin.Initializer;
import com.talrator.mysdk.core.util.Callback;
import com.talrator.mysdk.core.util.MetaDataReader;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.List;

public class WeChatInit implements Initializer<WeChatInit> {
    private static IWXAPI wxApi;

    public static IWXAPI getWXApi() {
        return wxApi;
    }

    public static void setWXApi(IWXAPI wxApi) {
        WeChatInit.wxApi = wxApi;
    }

    @NonNull
    @Override
    public WeChatInit create(@NonNull Context context) {
        return this;
    }

    @NonNull
    @Override
    public List<Class<? extends Initializer<?>>> dependencies() {
        List<Class<? extends Initializer<?>>> executionOrder = new ArrayList<>();

        executionOrder.add(ForegroundActivityExecutorInitializer.class);
        return executionOrder;
    }

    public static void initialize(Context context, Callback<IWXAPI, ErrorResponse> callback) {
        String appId = MetaDataReader.getString(context, "wechat_app_id");

        wxApi = WXAPIFactory.createWXAPI(context, appId, false);
        wxApi.registerApp(appId);
        // The field is assigned before this call, so isInitialized is already true inside
        // onResponse. This method always succeeds and never calls onFailure.
        callback.onResponse(wxApi);
    }

    public static boolean isInitialized() {
        return wxApi != null;
    }
}
