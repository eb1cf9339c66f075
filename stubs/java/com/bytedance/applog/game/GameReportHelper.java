/* Stand-in for the OceanEngine analytics SDK (com.bytedance.applog), which is not served: its game events, sent through AppLog. */
package com.bytedance.applog.game;

import com.bytedance.applog.AppLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This stub's AppLog.onEventV3 only logs both events, or drops them when AppLog.init has not run,
 * so nothing is sent off the device.
 */
public class GameReportHelper {

    public static void onEventPurchase(String contentType, String contentName, String contentId, int contentNumber,
                                       String paymentChannel, String currency, boolean isSuccess, int currencyAmount) {
        try {
            JSONObject params = new JSONObject();
            params.put("content_type", contentType);
            params.put("content_name", contentName);
            params.put("content_id", contentId);
            params.put("content_num", contentNumber);
            params.put("payment_channel", paymentChannel);
            params.put("currency", currency);
            params.put("is_success", isSuccess);
            params.put("currency_amount", currencyAmount);
            AppLog.onEventV3("purchase", params);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static void onEventRegister(String method, boolean isSuccess) {
        try {
            JSONObject params = new JSONObject();
            params.put("method", method);
            params.put("is_success", isSuccess);
            AppLog.onEventV3("register", params);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
