package com.talrator.mysdk.core.features.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.talrator.mysdk.core.data.sharedpreferences.PrefProvider;
import com.talrator.mysdk.core.log.Logger;
import com.talrator.mysdk.core.settings.Config;
import com.talrator.mysdk.core.util.ResourceProvider;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * Checks the JSON at the update URL ({"version_code":…, "file_url":…, "image_url":…}) against the
 * app's version code. It runs before any session exists, so it needs no server session.
 */
public enum UpdateManager {
    INSTANCE;

    /**
     * Error code of a check that found no newer version.
     */
    public static final int ERROR_NO_UPDATE = 1;
    /**
     * Error code of a check that could not read an offer: URL unset, unreadable or malformed.
     */
    private static final int ERROR_CHECK_FAILED = 2;

    private static final Logger logger = Logger.getLogger(UpdateManager.class);

    public interface UpdateCheckCallback {
        void onFailure(int errorCode, String errorMessage);

        void onSuccess(UpdateData updateData);
    }

    private volatile UpdateData updateData;

    /**
     * Reads the update URL off the UI thread; the callback runs on the main thread.
     */
    public void checkForUpdate(final UpdateCheckCallback callback) {
        final String updateUrl = PrefProvider.INSTANCE.getPrefs().getString(Config.UPDATE_URL.key(), (String) Config.UPDATE_URL.defValue());
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                int errorCode = 0;
                String errorMessage = null;
                UpdateData data = null;
                if (updateUrl == null || updateUrl.isEmpty()) {
                    errorCode = ERROR_CHECK_FAILED;
                    errorMessage = "update url not set";
                } else {
                    try {
                        JSONObject json = new JSONObject(read(updateUrl));
                        int versionCode = json.getInt("version_code");
                        Context context = ResourceProvider.INSTANCE.getContext();
                        int appVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                        if (versionCode > appVersionCode) {
                            data = new UpdateData(versionCode, json.getString("file_url"), json.optString("image_url", null));
                        } else {
                            errorCode = ERROR_NO_UPDATE;
                            errorMessage = "no update available, version " + versionCode + " <= " + appVersionCode;
                        }
                    } catch (Exception e) {
                        logger.e("MySDK_Common", "Update check of " + updateUrl + " failed: " + e);
                        errorCode = ERROR_CHECK_FAILED;
                        errorMessage = "update info unreadable: " + e.getMessage();
                    }
                }
                updateData = data;
                final UpdateData result = data;
                final int code = errorCode;
                final String message = errorMessage;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            callback.onSuccess(result);
                        } else {
                            callback.onFailure(code, message);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * The offer of the last check, or null when that check found none.
     */
    public UpdateData getUpdateData() {
        return updateData;
    }

    private static String read(String url) throws Exception {
        InputStream in = new URL(url).openStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
