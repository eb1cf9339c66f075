/*
 * Sets up the verify SDK at startup and offers two static helpers to the login plugin. create
 * records collection consent, applies the debug flag and starts initialize. It then returns at
 * once, so startup never waits on the result and a failed init is only logged. initialize turns
 * the SDK's result code into success or an ErrorResponse; preLogin only logs its outcome.
 */
package com.talrator.plugins.aurora;

import android.content.Context;

import androidx.annotation.NonNull;

import cn.jiguang.api.utils.JCollectionAuth;
import cn.jiguang.verifysdk.api.JVerificationInterface;
import cn.jiguang.verifysdk.api.PreLoginListener;
import cn.jiguang.verifysdk.api.RequestCallback;

import com.talrator.mysdk.api.util.ErrorResponse;
import com.talrator.mysdk.core.app.ForegroundActivityExecutorInitializer;
import com.talrator.mysdk.core.log.Logger;
import com.talrator.mysdk.core.plugin.Initializer;
import com.talrator.mysdk.core.util.Callback;
import com.talrator.mysdk.core.util.MetaDataReader;

import java.util.ArrayList;
import java.util.List;

public class AuroraInit implements Initializer<AuroraInit> {
    private static final Logger logger = Logger.getLogger(AuroraInit.class);
    private static final int AURORA_PRELOGIN_SUCCESS = 7000;
    /**
     * Only this code makes initialize call onResponse; any other code reaches onFailure with that
     * code and the SDK message.
     */
    private static final int AURORA_INIT_SUCCESS = 8000;

    /**
     * The callback fires later from the SDK listener, not before this returns.
     * AuroraLoginSystem.doLogin calls this again when the SDK reports init not successful, so this
     * same code mapping decides whether login goes on.
     */
    public static void initialize(Context context, Callback<Void, ErrorResponse> callback) {
        JVerificationInterface.init(context, 5000, new RequestCallback<String>() {
            @Override
            public void onResult(int code, String result) {
                logger.i("MySDK_Login", "Aurora Init onResult: code = " + code + ",msg = " + result);
                if (code == AURORA_INIT_SUCCESS) {
                    callback.onResponse(null);
                } else {
                    callback.onFailure(new ErrorResponse(code, "Aurora init error, msg: " + result));
                }
            }
        });
    }

    public static void preLogin(Context context) {
        boolean notNeedCheck = false;

        // preLogin starts only when the SDK reports the environment usable; otherwise a warning is
        // logged and nothing is retried.
        boolean canNet = JVerificationInterface.checkVerifyEnable(context);
        if (canNet) {
            JVerificationInterface.preLogin(notNeedCheck, context, 5000, new PreLoginListener() {
                @Override
                public void onResult(int code, String content, String sessionId, String operatorType) {
                    if (code == AURORA_PRELOGIN_SUCCESS) {
                        logger.i("MySDK_Login", "Aurora preLogin success, code:" + code + ",msg:" + content);
                    } else {
                        logger.w("MySDK_Login", "Aurora preLogin failed, code:" + code + ",msg:" + content);
                    }
                }
            });
        } else {
            logger.w("MySDK_Login", "Aurora preLogin, network env not ok for preLogin");
        }
    }

    @NonNull
    @Override
    public AuroraInit create(@NonNull Context context) {
        JCollectionAuth.setAuth(context, true);
        // The flag defaults to false and is handed to the SDK before initialize starts.
        boolean debugMode = MetaDataReader.getBoolean(context, "debug_mode", false);
        logger.i("MySDK_Login", "AuroraInit, aurora_debug:" + (debugMode ? "yes" : "no"));
        JVerificationInterface.setDebugMode(debugMode);
        initialize(context, new Callback<Void, ErrorResponse>() {
            @Override
            public void onResponse(Void aVoid) {
                logger.i("MySDK_Login", "Aurora initialize success");
            }

            @Override
            public void onFailure(ErrorResponse errorResponse) {
                logger.i("MySDK_Login", "Aurora initialize failed, error: " + errorResponse);
            }
        });
        // A failure reported after this return is only logged; AuroraLoginSystem re-runs init on
        // its next login.
        return this;
    }

    @NonNull
    @Override
    public List<Class<? extends Initializer<?>>> dependencies() {
        final List<Class<? extends Initializer<?>>> deps = new ArrayList<>();
        // Puts this initializer after the foreground activity executor one; AuroraLoginInit in
        // turn lists this class.
        deps.add(ForegroundActivityExecutorInitializer.class);
        return deps;
    }
}
