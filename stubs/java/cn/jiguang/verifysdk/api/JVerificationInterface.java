// Stand-in for JVerificationInterface of the JVerification SDK (JIGUANG/Aurora one-tap carrier
// sign-in), a sign-in service that is not served. init answers 8000, checkVerifyEnable tells
// whether the device has a connected network, preLogin answers 7000 and loginAuth answers 6000
// with a fresh random login token and the SIM operator, each on the main thread. The UI config
// and settings are kept and logged.
package cn.jiguang.verifysdk.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.UUID;

public class JVerificationInterface {
    private static final String TAG = "JVerification";
    private static volatile boolean initSuccess;
    private static JVerifyUIConfig uiConfig;

    private static void onMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static String operator(Context context) {
        return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperatorName();
    }

    public static void init(Context context, int timeoutMs, final RequestCallback<String> callback) {
        onMainThread(new Runnable() {
            @Override
            public void run() {
                initSuccess = true;
                callback.onResult(8000, "init success");
            }
        });
    }

    public static boolean isInitSuccess() {
        return initSuccess;
    }

    public static void setDebugMode(boolean debugMode) {
        Log.i(TAG, "debug mode: " + debugMode);
    }

    public static boolean checkVerifyEnable(Context context) {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    public static void preLogin(boolean notNeedCheck, final Context context, int timeoutMs, final PreLoginListener listener) {
        onMainThread(new Runnable() {
            @Override
            public void run() {
                listener.onResult(7000, "preLogin success", UUID.randomUUID().toString(), operator(context));
            }
        });
    }

    public static void setCustomUIWithConfig(JVerifyUIConfig config) {
        uiConfig = config;
        Log.i(TAG, "auth page config: " + config);
    }

    public static void loginAuth(final Context context, LoginSettings settings, final VerifyListener listener) {
        Log.i(TAG, "loginAuth with " + settings + ", auth page config: " + uiConfig);
        onMainThread(new Runnable() {
            @Override
            public void run() {
                listener.onResult(6000, UUID.randomUUID().toString(), operator(context));
            }
        });
    }
}
