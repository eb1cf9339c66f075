/*
 * Runs the WeChat login flow. doLogin initializes the WeChat API if needed and then calls itself
 * again, stores the caller's callback, and either sends an auth request or, when WeChat is
 * missing, shows a dialog whose button closes the app. The result comes back over the event bus in
 * onWXLoginResponseEvent, which turns the auth code into LoginData or a failure. The
 * weChatLoginLaunched flag ties these together: it is set once the request is sent and cleared by
 * a response, and if the splash or main activity resumes while it is still set, the login is
 * reported as cancelled. Activity tracking stops when a GameStartedEvent arrives.
 */
package com.talrator.plugins.wechat.login;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talrator.mysdk.api.analytics.AnalyticsEvent;
import com.talrator.mysdk.api.login.LoginStateListener;
import com.talrator.mysdk.api.util.ErrorResponse;
import com.talrator.mysdk.core.analytics.AnalyticsManager;
import com.talrator.mysdk.core.app.AppManager;
import com.talrator.mysdk.core.app.ForegroundActivityExecutor;
import com.talrator.mysdk.core.data.sharedpreferences.PrefProvider;
import com.talrator.mysdk.core.events.GameStartedEvent;
import com.talrator.mysdk.core.log.Logger;
import com.talrator.mysdk.core.login.LoginData;
import com.talrator.mysdk.core.login.LoginSystem;
import com.talrator.mysdk.core.login.LoginSystemErrorCode;
import com.talrator.mysdk.core.login.LogoutCallback;
import com.talrator.mysdk.core.settings.Config;
import com.talrator.mysdk.core.ui.dialog.CustomMsgDialog;
import com.talrator.mysdk.core.util.Callback;
import com.talrator.mysdk.core.util.MetaDataReader;
import com.talrator.mysdk.core.util.eventbus.EventBus;
import com.talrator.mysdk.core.util.eventbus.Subscribe;
import com.talrator.plugins.wechat.WeChatInit;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class WeChatLoginSystem implements LoginSystem, Application.ActivityLifecycleCallbacks {

    /**
     * Returned by getName and written into LoginData as the vendor name on success.
     */
    private static final String VENDOR_NAME = "wechat3";
    private static final Logger logger = Logger.getLogger(WeChatLoginSystem.class);
    /**
     * Sent as the state of each auth request.
     */
    private final String WECHAT_AUTH_STATE = "TalraTor_WeChat_SendAuth_Req_State";
    private final Context mContext;
    /**
     * Starts empty; every failure path resets it to an empty LoginData, and only an ERR_OK
     * response fills it with the code and vendor payload.
     */
    private LoginData loginData = new LoginData.Builder().build();
    /**
     * Holds the callback of the latest doLogin call, which overwrites any earlier one, so only the
     * latest caller is answered; it stays set after a result is delivered.
     */
    private Callback<LoginData, ErrorResponse> mCallback;

    /**
     * True only from a successful sendReq until a response arrives or onActivityResumed reports a
     * cancel.
     */
    private AtomicBoolean weChatLoginLaunched = new AtomicBoolean(false);

    /**
     * The cast requires the Application context; any other Context type would throw
     * ClassCastException here.
     */
    private WeChatLoginSystem(Context context) {
        mContext = context;
        ((Application) mContext).registerActivityLifecycleCallbacks(this);
    }

    /**
     * Use this instead of the constructor: without the event bus registration,
     * onWXLoginResponseEvent and onMainActivityEntered would receive nothing.
     */
    public static WeChatLoginSystem create(Context context) {
        final WeChatLoginSystem system = new WeChatLoginSystem(context);
        EventBus.getDefault().register(system);
        return system;
    }

    @Override
    public void doLogin(final Callback<LoginData, ErrorResponse> callback) {
        logger.i("MySDK_Login", "WeChatLoginSystem:doLogin");

        // After a successful initialization the repeated call takes the else branch; a failed one
        // is reported as FAILED straight to the given callback, leaving mCallback and the flag
        // untouched.
        if (!WeChatInit.isInitialized()) {
            WeChatInit.initialize(mContext, new Callback<IWXAPI, ErrorResponse>() {
                @Override
                public void onResponse(IWXAPI response) {
                    doLogin(callback);
                }

                @Override
                public void onFailure(ErrorResponse errorResponse) {
                    callback.onFailure(new ErrorResponse(LoginSystemErrorCode.FAILED.getErrCode(), "WeChat initialization failed"));
                }
            });
        } else {
            // Cleared before a new attempt so a resume during this setup cannot be taken as a
            // cancel of an earlier request.
            weChatLoginLaunched.set(false);
            mCallback = callback;

            // callback is temporarily stored in mCallback and retrieved in onWXLoginResponseEvent
            // check if WeChat is installed.
            if (WeChatInit.getWXApi().isWXAppInstalled()) {
                AnalyticsManager.INSTANCE.notifyEvent(new AnalyticsEvent("LOGIN", "mysdk", new HashMap<String, Object>() {
                    {
                        put("state", "WeChatLoginSystem-step");
                        put("reason", "Requesting WeChat login");
                    }
                }));

                // Send login request to WeChat
                SendAuth.Req req = new SendAuth.Req();
                // The snsapi_userinfo scope requests user info access in the auth request.
                req.scope = "snsapi_userinfo";
                req.state = WECHAT_AUTH_STATE;
                WeChatInit.getWXApi().sendReq(req);

                logger.i("MySDK_Login", "doLogin, weChatLoginLaunched -> true");
                // Set only after sendReq returns, so resumes that happen earlier are not treated
                // as a return from WeChat.
                weChatLoginLaunched.set(true);

            } else {
                // In this branch the flag stays false and mCallback is not called; the only way
                // out is the dialog button, which closes the app.
                logger.e("MySDK_Login", "WeChatLoginSystem: WeChat is not installed");

                AnalyticsManager.INSTANCE.notifyEvent(new AnalyticsEvent("LOGIN", "mysdk", new HashMap<String, Object>() {
                    {
                        put("state", "WeChatLoginSystem-step");
                        put("reason", "WeChatBeforeEnter-NotInstalled");
                    }
                }));

                // Show popup for WeChat not installed
                ForegroundActivityExecutor.INSTANCE.executeInActivity(new ForegroundActivityExecutor.Task() {
                    @Override
                    public void execute(final Activity activity) {
                        // The executor hands over an activity but the dialog is built and shown
                        // through runOnUiThread, keeping the view work on the UI thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                final CustomMsgDialog wechatNotInstallDialog = new CustomMsgDialog(activity);
                                wechatNotInstallDialog.show();
                                wechatNotInstallDialog.titleTextView.setText(com.talrator.mysdk.core.R.string.my_login_wechat_not_install_title);
                                wechatNotInstallDialog.msgTextView.setText(com.talrator.mysdk.core.R.string.my_login_wechat_not_install_text);
                                wechatNotInstallDialog.confirmBtn.setText(com.talrator.mysdk.core.R.string.my_login_wechat_not_install_btn_exit_confirm);
                                wechatNotInstallDialog.confirmBtn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        wechatNotInstallDialog.dismiss();
                                        AppManager.INSTANCE.closeApp();
                                    }
                                });
                            }
                        });
                    }
                });
            }
        }
    }

    @Override
    public void registerBackgroundLoginStateChangeListener(final LoginStateListener loginStateListener) {
    }

    @Override
    public void unregisterBackgroundLoginStateChangeListener(final LoginStateListener loginStateListener) {
    }

    @Override
    public void doLogout(LogoutCallback logoutCallback) {
        // Reports 1 to the callback right away, with no WeChat call involved.
        logoutCallback.onResponse(1);
    }

    @Override
    public String getName() {
        return VENDOR_NAME;
    }

    @Override
    public LoginData getLoginData() {
        return loginData;
    }

    @Override
    public boolean needToVerifyLogin() {
        return true;
    }

    @Override
    public boolean reloginIfTokenExpired(ErrorResponse errorResponse) {
        return false;
    }

    @Override
    public void parseVendorParams(JSONObject params) throws JSONException {
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {

    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        logger.i("MySDK_Login", "WeChatLoginSystemLifecycleCallbacks onActivityResumed: "
                + activity.getClass());

        // The stored main activity class name is compared with the full class name, while the
        // splash check below uses the simple name only.
        String mainActivityName =
                PrefProvider.INSTANCE.getPrefs().getString(Config.MAIN_ACTIVITY.key(), "" + Config.MAIN_ACTIVITY.defValue());

        // Main activity resumed after WeChat login, but response not arrived:
        if ((activity.getClass().getSimpleName().equals("MySplashActivity") || activity.getClass().getName().equals(mainActivityName))
                && weChatLoginLaunched.get()) {

            // Reached when the splash or main activity resumes while the flag is still set, for
            // example when the user comes back from WeChat without WeChat ever calling back; a
            // response that arrived first would already have cleared the flag.
            AnalyticsManager.INSTANCE.notifyEvent(new AnalyticsEvent("LOGIN", "mysdk", new HashMap<String, Object>() {
                {
                    put("state", "WeChatLoginSystem-step");
                    put("reason", "WeChatAfterEnter-BackWithoutWXResponse");
                }
            }));

            loginData = new LoginData.Builder()
                    .build();

            // mCallback is set here because the flag only becomes true inside doLogin, after the
            // callback is stored.
            mCallback.onFailure(new ErrorResponse(LoginSystemErrorCode.USER_CANCELLED.getErrCode(), "WeChat Login failed: USER_CANCELLED"));

            logger.i("MySDK_Login", "onActivityResumed, weChatLoginLaunched -> false");
            // Cleared so later resumes of the same activities do not report the cancel again.
            weChatLoginLaunched.set(false);
        }
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {

    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {

    }

    // Once the game has started, activity lifecycle tracking is no longer needed
    @Subscribe
    public void onMainActivityEntered(GameStartedEvent gameStartedEvent) {
        ((Application) mContext).unregisterActivityLifecycleCallbacks(this);
    }

    @Subscribe
    public void onWXLoginResponseEvent(WXLoginResponseEvent wxLoginResponseEvent) {
        logger.i("MySDK_Login", "onWXLoginResponseEvent, weChatLoginLaunched -> false");
        // Cleared before handling, so a resume of the splash or main activity afterwards does not
        // also report a cancel.
        weChatLoginLaunched.set(false);

        // Get response:
        final SendAuth.Resp sendAuthResp = wxLoginResponseEvent.getResp();
        final int errCode = sendAuthResp.errCode;
        final String code = sendAuthResp.code;

        AnalyticsManager.INSTANCE.notifyEvent(new AnalyticsEvent("LOGIN", "mysdk", new HashMap<String, Object>() {
            {
                put("state", "WeChatLoginSystem-step");
                put("reason", "WeChatAfterEnter-BackWithWXResponse-" + errCode);
            }
        }));

        // Null only when no doLogin has reached the request branch on this instance.
        if (mCallback != null) {
            switch (errCode) {
                // On success the auth code becomes the token and is also packed with the manifest
                // app id into a JSON payload of the form {"appid": ..., "code": ...}.
                case BaseResp.ErrCode.ERR_OK:
                    try {
                        // Read the WeChat app id from the manifest meta-data
                        String appid = MetaDataReader.getString(mContext, "wechat_app_id");

                        JSONObject wechatServerRequestJson = new JSONObject()
                                .put("appid", appid)
                                .put("code", code);

                        // deliver login data
                        loginData = new LoginData.Builder()
                                .withAuthToken(code)
                                .withVendorPayloadJson(wechatServerRequestJson)
                                .withVendorName(VENDOR_NAME)
                                .build();

                        mCallback.onResponse(loginData);

                    } catch (JSONException e) {
                        // loginData is assigned only after the JSON is built, so on this path it
                        // keeps its previous value.
                        logger.e("MySDK_Login", e.toString());
                        mCallback.onFailure(new ErrorResponse(LoginSystemErrorCode.AUTHENTICATION_FAILED.getErrCode(), "vendor_login failed to request server JSON: " + e));
                    }
                    break;
                // A cancel inside WeChat gives the same USER_CANCELLED code as the resume check in
                // onActivityResumed.
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    loginData = new LoginData.Builder()
                            .build();

                    mCallback.onFailure(new ErrorResponse(LoginSystemErrorCode.USER_CANCELLED.getErrCode(), "WeChat Login failed: USER_CANCELLED"));
                    break;
                // Every other errCode is reported as AUTHENTICATION_FAILED, and the empty
                // LoginData replaces any earlier result.
                default:
                    loginData = new LoginData.Builder()
                            .build();
                    mCallback.onFailure(new ErrorResponse(LoginSystemErrorCode.AUTHENTICATION_FAILED.getErrCode(), "WeChat Login failed"));
                    break;
            }
        } else {
            logger.e("MySDK_Login", "WeChat Login failed: callback is null");
        }
    }
}
