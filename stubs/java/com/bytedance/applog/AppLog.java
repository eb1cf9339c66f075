/*
 * Stand-in for the OceanEngine analytics SDK (com.bytedance.applog), which is not served. It logs
 * init and each event with their values under the tag AppLog; events before init are logged as
 * dropped.
 */
package com.bytedance.applog;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public class AppLog {
    private static final String TAG = "AppLog";
    private static InitConfig config;
    private static String userUniqueId;

    public static void setEncryptAndCompress(boolean enable) {
        Log.d(TAG, "setEncryptAndCompress " + enable);
    }

    public static void setDevToolsEnable(boolean enable) {
        Log.d(TAG, "setDevToolsEnable " + enable);
    }

    public static void init(Context context, InitConfig initConfig) {
        config = initConfig;
        Log.i(TAG, "init " + context.getPackageName() + " " + initConfig);
    }

    public static void setUserUniqueID(String id) {
        userUniqueId = id;
        Log.i(TAG, "setUserUniqueID " + id);
    }

    public static void onEventV3(String event) {
        onEventV3(event, null);
    }

    public static void onEventV3(String event, JSONObject params) {
        if (config == null) {
            Log.w(TAG, "dropped event before init: " + event + " " + params);
            return;
        }
        Log.i(TAG, "event " + event + " " + params + " user=" + userUniqueId);
    }
}
