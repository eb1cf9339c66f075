/*
 * Provides one-click phone login for the "aurora" vendor on top of the verify SDK. doLogin stores
 * the caller's callback and answers at once from a token saved in private preferences. With no
 * token, it makes sure the SDK is initialized and the environment is usable, then opens the
 * dialog-style authorization page. onResult saves the returned token and reports LoginData, or
 * reports failure. mCallback and loginData are shared across these steps, and
 * reloginIfTokenExpired clears the token and runs doLogin again.
 */
package com.talrator.plugins.aurora.login;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import cn.jiguang.verifysdk.api.AuthPageEventListener;
import cn.jiguang.verifysdk.api.JVerificationInterface;
import cn.jiguang.verifysdk.api.JVerifyUIConfig;
import cn.jiguang.verifysdk.api.LoginSettings;
import cn.jiguang.verifysdk.api.VerifyListener;

import com.talrator.mysdk.api.analytics.AnalyticsEvent;
import com.talrator.mysdk.api.login.LoginStateListener;
import com.talrator.mysdk.api.util.ErrorResponse;
import com.talrator.mysdk.core.analytics.AnalyticsManager;
import com.talrator.mysdk.core.data.sharedpreferences.PrefName;
import com.talrator.mysdk.core.data.sharedpreferences.PrefProvider;
import com.talrator.mysdk.core.log.Logger;
import com.talrator.mysdk.core.login.LoginData;
import com.talrator.mysdk.core.login.LoginErrorCode;
import com.talrator.mysdk.core.login.LoginSystem;
import com.talrator.mysdk.core.login.LogoutCallback;
import com.talrator.mysdk.core.settings.Config;
import com.talrator.mysdk.core.util.Callback;
import com.talrator.plugins.aurora.AuroraInit;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This object is both the page event listener and the verify listener passed to loginAuth, so
 * login results arrive in onResult below.
 */
public class AuroraLoginSystem extends AuthPageEventListener implements LoginSystem, VerifyListener {
    private static final String VENDOR_NAME = "aurora";
    private static final Logger logger = Logger.getLogger(AuroraLoginSystem.class);
    /**
     * Key in the PREF_AURORA file: saveLoginToken writes it, doLogin reads it, and
     * reloginIfTokenExpired clears it.
     */
    private static final String PREFERENCE_KEY_LOGIN_TOKEN = "aurora_login_token";
    private static final String PAYLOAD_KEY_LOGIN_TOKEN = "login_token";
    private static final String PAYLOAD_KEY_APP = "app";
    /**
     * onResult treats only this code as success; any other code goes to handleLoginFailure with
     * the SDK's code and message.
     */
    private static final int AURORA_RESULT_SUCCESS = 6000;
    /**
     * Code looked for in the error object embedded in a backend error, which triggers a token
     * reset and relogin.
     */
    private static final int AURORA_RESULT_ERROR_TOKEN_ISSUE = 9003;

    private final Context mContext;

    /**
     * Holds the callback from the latest doLogin, replacing any earlier one. While it is null,
     * onResult and handleLoginFailure report to nobody.
     */
    private Callback<LoginData, ErrorResponse> mCallback;
    /**
     * The latest LoginData, returned by getLoginData: null before any login, and an empty built
     * instance after a failure.
     */
    private LoginData loginData;

    public AuroraLoginSystem(@NonNull final Context context) {
        mContext = context;
    }

    /**
     * Returns "" when nothing is stored, and doLogin treats that the same as no token.
     */
    private String fetchLoginToken() {
        SharedPreferences prefs = mContext.getSharedPreferences(PrefName.PREF_AURORA.getName(), Context.MODE_PRIVATE);
        return prefs.getString(PREFERENCE_KEY_LOGIN_TOKEN, "");
    }

    private void saveLoginToken(String loginToken) {
        SharedPreferences prefs = mContext.getSharedPreferences(PrefName.PREF_AURORA.getName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREFERENCE_KEY_LOGIN_TOKEN, loginToken);
        // apply makes the value visible at once to later reads of the same preferences and writes
        // to disk in the background.
        editor.apply();
    }

    /**
     * Builds a payload of the form {"login_token": token, "app": appId} and also stores the result
     * in loginData. A JSONException is only logged, so the payload may lack a key.
     */
    private LoginData packLoginData(String loginToken) {
        JSONObject credentialJson = new JSONObject();
        // The app id comes from the shared preferences; "" + turns the config default into a
        // String whatever its type.
        String appId = PrefProvider.INSTANCE.getPrefs().getString(Config.APP_ID.key(), "" + Config.APP_ID.defValue());
        try {
            credentialJson.put(PAYLOAD_KEY_LOGIN_TOKEN, loginToken);
            credentialJson.put(PAYLOAD_KEY_APP, appId);
        } catch (JSONException e) {
            logger.e("MySDK_Login", "AuroraLoginSystem, exception while creating vendorPayload:" + e);
        }

        loginData = new LoginData.Builder()
                .withVendorName(VENDOR_NAME)
                .withAuthToken(loginToken)
                .withVendorPayloadJson(credentialJson)
                .build();

        return loginData;
    }

    @Override
    public void doLogin(Callback<LoginData, ErrorResponse> callback) {
        logger.i("MySDK_Login", "AuroraLoginSystem doLogin");
        AnalyticsManager.INSTANCE.notifyEvent(new AnalyticsEvent("LOGIN", "mysdk", new HashMap<String, Object>() {
            {
                put("state", "AuroraLoginSystem-step");
                put("reason", "start login");
            }
        }));
        // Saved before branching so that results arriving later in onResult or handleLoginFailure
        // reach this caller.
        mCallback = callback;
        String loginToken = fetchLoginToken();
        if (loginToken != null && !loginToken.isEmpty()) {
            AnalyticsManager.INSTANCE.notifyEvent(new AnalyticsEvent("LOGIN", "mysdk", new HashMap<String, Object>() {
                {
                    put("state", "AuroraLoginSystem-step");
                    put("reason", "login token found");
                }
            }));
            loginData = packLoginData(loginToken);
            // The cached token is reported without any SDK call; an expired one is caught only
            // when reloginIfTokenExpired clears it.
            callback.onResponse(loginData);
        } else {
            if (JVerificationInterface.isInitSuccess()) {
                doLoginAfterInit();
            } else {
                logger.i("MySDK_Login", "Aurora not init yet, start to init again");
                // Init completes asynchronously, so the login continues inside this callback.
                AuroraInit.initialize(mContext, new Callback<Void, ErrorResponse>() {
                    @Override
                    public void onResponse(Void aVoid) {
                        doLoginAfterInit();
                    }

                    @Override
                    public void onFailure(ErrorResponse errorResponse) {
                        logger.e("MySDK_Login", "Aurora Init Not Success after ReInit, error: " + errorResponse);
                        AnalyticsManager.INSTANCE.notifyEvent(new AnalyticsEvent("LOGIN", "mysdk", new HashMap<String, Object>() {
                            {
                                put("state", "AuroraLoginSystem-step");
                                put("reason", "Aurora Init Not Success after ReInit");
                            }
                        }));
                        // Reports through the callback argument, which at this point is the same
                        // object as mCallback.
                        callback.onFailure(new ErrorResponse(LoginErrorCode.SDK_NOT_INIT.getErrCode(), "Aurora Init Not Success after ReInit"));
                    }
                });
            }
        }
    }

    /**
     * true builds a dialog-themed layout with the sizes and offsets below; false passes null to
     * the SDK.
     */
    private void setCustomUIConfig(boolean dialogMode) {
        JVerifyUIConfig configLandscape;
        if (dialogMode) {
            configLandscape = new JVerifyUIConfig.Builder()
                    .setDialogTheme(230, 299, 0, 0, false)

                    .setNavText("一键登录")
                    .setLogoHeight(70) //设置logo的高度
                    .setLogoWidth(70) //设置logo的宽度
                    .setLogoOffsetY(30) //设置logo相对于标题栏的下边距，单位dp
                    .setNumFieldOffsetY(120) //设置号码上边距
                    .setSloganOffsetY(150) //设置slogan偏移的位置
                    .setLogBtnOffsetY(190) //设置登录按钮上边距
                    .setLogBtnWidth(200) //设置登录按钮宽度
                    .setPrivacyMarginL(20)
                    .setPrivacyMarginR(20)
                    .setPrivacyMarginB(20) //隐私条款距离屏幕下边距
                    .setPrivacyCheckboxSize(13) //checkbox大小
                    .setPrivacyTextSize(10) //隐私字体大小
                    .setPrivacyTextBold(true) //设置选中处隐私字体是否加粗

                    .build();
        } else {
            configLandscape = null;
        }
        // Applied before loginAuth in doLoginAfterInit, so the authorization page opens with this
        // layout.
        JVerificationInterface.setCustomUIWithConfig(configLandscape);
    }

    /**
     * Expects the SDK to be initialized; both calls in doLogin happen only after that has been
     * checked or redone.
     */
    private void doLoginAfterInit() {
        if (JVerificationInterface.checkVerifyEnable(mContext)) {
            logger.i("MySDK_Login", "AuroraLoginSystem doLogin, Init & env are ok, start to loginAuth");
            AnalyticsManager.INSTANCE.notifyEvent(new AnalyticsEvent("LOGIN", "mysdk", new HashMap<String, Object>() {
                {
                    put("state", "AuroraLoginSystem-step");
                    put("reason", "env ok");
                }
            }));
            setCustomUIConfig(true);
            LoginSettings settings = new LoginSettings();
            settings.setAutoFinish(true); //设置当点击登录按钮,是否自动退出授权页
            settings.setTimeout(10 * 1000); //设置timeout 单位毫秒
            // Page events go to onEvent, which ignores them.
            settings.setAuthPageEventListener(this);
            // The outcome comes back asynchronously through onResult on this object.
            JVerificationInterface.loginAuth(mContext, settings, this);
        } else {
            logger.e("MySDK_Login", "AuroraLoginSystem, network env not ok for loginAuth");
            AnalyticsManager.INSTANCE.notifyEvent(new AnalyticsEvent("LOGIN", "mysdk", new HashMap<String, Object>() {
                {
                    put("state", "AuroraLoginSystem-step");
                    put("reason", "Aurora network env not ok");
                }
            }));
            // A network failure is reported with NETWORK_ERROR and also resets loginData.
            handleLoginFailure(LoginErrorCode.NETWORK_ERROR.getErrCode(), "Network not supported for Verification");
        }
    }

    /**
     * Replaces loginData with an empty LoginData so getLoginData stops returning data from an
     * earlier login.
     */
    private void handleLoginFailure(int errCode, String errMsg) {
        loginData = new LoginData.Builder().build();
        if (mCallback != null) {
            mCallback.onFailure(new ErrorResponse(errCode, errMsg));
        }
    }

    @Override
    public void doLogout(LogoutCallback callback) {
        // Answers 1 at once and keeps the stored token, so the next doLogin still takes the
        // cached-token path.
        callback.onResponse(1);
    }

    @Override
    public LoginData getLoginData() {
        return loginData;
    }

    @Override
    public String getName() {
        return VENDOR_NAME;
    }

    @Override
    public boolean needToVerifyLogin() {
        return true;
    }

    @Override
    public void parseVendorParams(JSONObject vendorParams) throws JSONException {

    }

    /**
     * Expects errMsg to be JSON whose payload.detail is a JSON string with an "errors" string
     * field. The object embedded in it is cut from the first "{" to the first "}" after it, so it
     * must be flat; text without both gives false. Returns true only for code 9003 with a stored
     * callback, after clearing the token and starting doLogin again. A missing key ends in
     * JSONException and returns false.
     */
    @Override
    public boolean reloginIfTokenExpired(ErrorResponse response) {
        logger.i("MySDK_Login", "reloginIfTokenExpired:" + response);
        try {
            JSONObject jsonObject = new JSONObject(response.getErrMsg());
            jsonObject = jsonObject.getJSONObject("payload");
            JSONObject detailJson = new JSONObject(jsonObject.getString("detail"));
            String errors = detailJson.getString("errors");
            int startIndex = errors.indexOf("{");
            // indexOf treats a negative start as 0, so when no "{" exists the startIndex check
            // below still returns false. Example: "x {"code":9003} y" gives the body
            // {"code":9003}.
            int endIndex = errors.indexOf("}", startIndex);
            if (startIndex == -1 || endIndex == -1) {
                return false;
            }
            String errorBody = errors.substring(startIndex, endIndex + 1);
            JSONObject errorJson = new JSONObject(errorBody);
            if (errorJson.getInt("code") == AURORA_RESULT_ERROR_TOKEN_ISSUE) {
                logger.i("MySDK_Login", "relogin as token expired or not exist");

                SharedPreferences prefs = mContext.getSharedPreferences(PrefName.PREF_AURORA.getName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                // An empty token sends the next doLogin past the cached path to the authorization
                // page.
                editor.putString(PREFERENCE_KEY_LOGIN_TOKEN, "");
                editor.apply();
                if (mCallback != null) {
                    // Reuses the stored callback so the new result reaches the original caller;
                    // true only means a relogin has started.
                    doLogin(mCallback);
                    return true;
                }
            }
        } catch (JSONException e) {
            logger.e("MySDK_Login", "reloginIfTokenExpired exception: " + e);
        }
        return false;
    }

    @Override
    public void onEvent(int type, String event) {
    }

    @Override
    public void onResult(int code, String content, String operator) {
        logger.i("MySDK_Login", "onResult, code:" + code + ",operator:" + operator);
        if (code == AURORA_RESULT_SUCCESS) {
            // token处理
            AnalyticsManager.INSTANCE.notifyEvent(new AnalyticsEvent("LOGIN", "mysdk", new HashMap<String, Object>() {
                {
                    put("state", "AuroraLoginSystem-step");
                    put("reason", "Aurora onResult SUCCESS");
                }
            }));
            // The token is saved before the callback runs, so a doLogin made from within the
            // callback finds it.
            saveLoginToken(content);
            loginData = packLoginData(content);
            if (mCallback != null) {
                mCallback.onResponse(loginData);
            }
        } else {
            AnalyticsManager.INSTANCE.notifyEvent(new AnalyticsEvent("LOGIN", "mysdk", new HashMap<String, Object>() {
                {
                    put("state", "AuroraLoginSystem-step");
                    put("reason", "Aurora onResult fail, resultCode-" + code);
                }
            }));
            // Passes the SDK result code on unchanged as the error code.
            handleLoginFailure(code, content);
        }
    }

    @Override
    public void registerBackgroundLoginStateChangeListener(LoginStateListener loginStateListener) {

    }

    @Override
    public void unregisterBackgroundLoginStateChangeListener(LoginStateListener loginStateListener) {

    }
}
