/*
 * Gets the device OAID through the MSA identifier SDK and reports it to an OaidRequestCallback,
 * either as an OaidInfo or as an ErrorResponse. requestOaidInfo stores the caller's callback and,
 * if OaidManager accepts the device brand, runs getDeviceIds. getDeviceIds initializes the
 * certificate once, sets the SDK timeout and calls InitSdk with this object as its listener. The
 * returned init code decides the outcome: failure codes are reported as errors at once, and the
 * other codes leave the result to onSupport. Every outcome goes through the one oaidCallback
 * field, so a new request replaces the callback of any earlier one.
 */
package com.talrator.plugins.msa;

import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;
import com.talrator.mysdk.api.analytics.oaid.OaidErrorCode;
import com.talrator.mysdk.api.analytics.oaid.OaidInfo;
import com.talrator.mysdk.api.analytics.oaid.OaidRequestCallback;
import com.talrator.mysdk.api.util.ErrorResponse;
import com.talrator.mysdk.core.analytics.oaid.OaidManager;
import com.talrator.mysdk.core.analytics.oaid.OaidSystem;
import com.talrator.mysdk.core.log.Logger;
import com.talrator.mysdk.core.util.MetaDataReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class MsaOaidSystem2 implements IIdentifierListener, OaidSystem {

    private final static Logger logger = Logger.getLogger(MsaOaidSystem2.class);
    private final Context mContext;
    /**
     * Static, so each constructor overwrites it with the certificate_file_name meta-data value,
     * and all instances share the value read last.
     */
    public static String ASSET_FILE_NAME_CERT;
    public boolean isSDKLogOn;
    /**
     * Holds the result of the last InitSdk call. It starts at 0, which matches no branch in
     * getDeviceIds, and it is echoed in the onSupport messages.
     */
    private int initCode;
    /**
     * Becomes true only after a successful InitCert, and later requests then skip loading the
     * certificate. A failure or a thrown Error leaves it false, so the next request tries again.
     */
    private boolean isCertInit;
    /**
     * A no-op default, so that reports made before requestOaidInfo supplies a real callback have
     * somewhere to go.
     */
    private OaidRequestCallback oaidCallback = new OaidRequestCallback() {
        @Override
        public void onOaidRequestComplete(OaidInfo oaidInfo) {
            // not used
        }

        @Override
        public void onOaidRequestError(ErrorResponse errorResponse) {
            // not used
        }
    };

    public MsaOaidSystem2(@NonNull Context context) {
        mContext = context;
        this.isSDKLogOn = MetaDataReader.getBoolean(context, "debug_mode", false);
        ASSET_FILE_NAME_CERT = MetaDataReader.getString(context, "certificate_file_name");
    }

    private void getDeviceIds() {
        if (!isCertInit) { // init certificate
            try {
                isCertInit = MdidSdkHelper.InitCert(mContext, loadPemFromAssetFile(mContext, ASSET_FILE_NAME_CERT));
                logger.i("MySDK_Analytics", "InitCert result: " + (isCertInit ? "success" : "failed"));
            } catch (Error error) {
                logger.e("MySDK_Analytics", "InitCert exception: " + error);
            }
        } else {
            logger.i("MySDK_Analytics", "InitCert cert already initialized");
        }

        // Applied before InitSdk on every request. A thrown Error is only logged, and the SDK call
        // still goes ahead.
        try {
            MdidSdkHelper.setGlobalTimeout(5000);
        } catch (Error error) {
            logger.e("MySDK_Analytics", "setGlobalTimeout exception: " + error);
        }

        // Passing this registers the object as the IIdentifierListener, so the SDK delivers its
        // result to onSupport. If InitSdk throws, the call is taken as an SDK call error.
        try { // init SDK.
            initCode = MdidSdkHelper.InitSdk(mContext, isSDKLogOn, true, false, false, this);
            logger.i("MySDK_Analytics", "OAID InitSdk result code: " + initCode);
        } catch (Error error) {
            logger.e("MySDK_Analytics", "Oaid InitSdk exception: " + error);
            initCode = 1008615;
        }

        // Each failure code is turned into its own OaidErrorCode error, the request's only
        // result. The two remaining listed codes only log and rely on the listener's onSupport
        // call for the result. A code not listed here reports nothing.
        if (initCode == 1008616) {
            logger.w("MySDK_Analytics", "cert not init or check not pass");
            oaidCallback.onOaidRequestError(new ErrorResponse(OaidErrorCode.CERTIFICATE_ERROR.getErrCode(), "cert not init or check not pass"));
        } else if (initCode == 1008612) {
            logger.w("MySDK_Analytics", "device not supported");
            oaidCallback.onOaidRequestError(new ErrorResponse(OaidErrorCode.DEVICE_NOSUPPORT.getErrCode(), "device not supported"));
        } else if (initCode == 1008613) {
            logger.w("MySDK_Analytics", "failed to load config file");
            oaidCallback.onOaidRequestError(new ErrorResponse(OaidErrorCode.CONFIGFILE_ERROR.getErrCode(), "failed to load config file"));
        } else if (initCode == 1008611) {
            logger.w("MySDK_Analytics", "manufacturer not supported");
            oaidCallback.onOaidRequestError(new ErrorResponse(OaidErrorCode.MANUFACTURER_NOSUPPORT.getErrCode(), "manufacturer not supported"));
        } else if (initCode == 1008614) {
            logger.i("MySDK_Analytics", "result delay (async)");
        } else if (initCode == 1008610) {
            logger.i("MySDK_Analytics", "result ok (sync)");
        } else if (initCode == 1008615) {
            logger.w("MySDK_Analytics", "sdk call error");
            oaidCallback.onOaidRequestError(new ErrorResponse(OaidErrorCode.SDK_CALL_ERROR.getErrCode(), "sdk call error"));
        }
    }

    /**
     * Reads a text asset line by line and joins the lines with '\n', so a three-line file gives
     * three lines that each end in a newline. An IOException, such as for a missing asset, is
     * logged and gives the empty string.
     */
    public static String loadPemFromAssetFile(Context context, String sourceName) {
        BufferedReader in = null;
        try {
            InputStream is = context.getAssets().open(sourceName);
            in = new BufferedReader(new InputStreamReader(is));

            String line;
            StringBuilder buffer = new StringBuilder();
            while ((line = in.readLine()) != null) {
                buffer.append(line).append('\n');
            }
            return buffer.toString();
        } catch (IOException e) {
            logger.e("MySDK_Analytics", "loadPemFromAssetFile IOException: " + e);
        }
        return "";
    }

    /**
     * Makes three checks in order: the callback is present, the supplier is present, and the OAID
     * is non-empty. The first check that fails logs and returns, so at most one callback method
     * runs per call, and none runs when the callback is null.
     */
    @Override
    public void onSupport(IdSupplier supplier) {
        if (oaidCallback == null) {
            logger.e("MySDK_Analytics", "OnSupport, request callback is null (init code: " + initCode + ")");
            return;
        }

        if (supplier == null) {
            logger.e("MySDK_Analytics", "OnSupport, IdSupplier is null (init code: " + initCode + ")");
            oaidCallback.onOaidRequestError(new ErrorResponse(OaidErrorCode.IDSUPPLIER_NULL.getErrCode(), "OnSupport, IdSupplier is null (init code: " + initCode + ")"));
            return;
        }

        String oaid = supplier.getOAID();
        if (oaid == null || oaid.isEmpty()) {
            logger.e("MySDK_Analytics", "OnSupport, oaid null or empty (init code: " + initCode + ")");

            oaidCallback.onOaidRequestError(new ErrorResponse(OaidErrorCode.OAID_NULL_EMPTY.getErrCode(), "OnSupport, oaid null or empty (init code: " + initCode + ")"));
            return;
        }
        logger.i("MySDK_Analytics", "OnSupport, oaid: " + oaid);

        oaidCallback.onOaidRequestComplete(new OaidInfo(oaid));
    }

    /**
     * Stores the callback first, so both the brand rejection and every later SDK result use it. A
     * brand rejected by OaidManager gets DEVICE_NOSUPPORT without the SDK ever being called.
     */
    @Override
    public void requestOaidInfo(OaidRequestCallback callback) {

        oaidCallback = callback;
        if (OaidManager.INSTANCE.checkDeviceBrandSupport(Build.BRAND)) {
            logger.e("MySDK_Analytics", "Device supports OAID, going to call oaid sdk");
            getDeviceIds();
        } else {
            logger.e("MySDK_Analytics", "Device doesn't support OAID, brand name: " + Build.BRAND);
            oaidCallback.onOaidRequestError(new ErrorResponse(OaidErrorCode.DEVICE_NOSUPPORT.getErrCode(), "Device doesn't support OAID"));
        }
    }
}
