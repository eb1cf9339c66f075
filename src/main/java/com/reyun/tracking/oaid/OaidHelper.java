package com.reyun.tracking.oaid;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;
import com.reyun.tracking.util.Logger;

/**
 * Asks the MSA SDK for the OAID and reports one result per instance to the OaidCallback: the SDK's
 * answer, or "unknown" from OaidTimeoutTask when the SDK gave none before the timeout. The MSA
 * certificate must have been accepted (MdidSdkHelper.InitCert) in this process.
 */
public class OaidHelper {
    private static final long TIMEOUT_MS = 3000;
    /** Set by the first deliverResult; later results are dropped. */
    volatile boolean resultDelivered;

    public void getOaid(Context context, final OaidCallback callback) {
        new Handler(Looper.getMainLooper()).postDelayed(new OaidTimeoutTask(this, callback), TIMEOUT_MS);
        try {
            int code = MdidSdkHelper.InitSdk(context, false, true, false, false, new IIdentifierListener() {
                @Override
                public void onSupport(IdSupplier supplier) {
                    String oaid = supplier == null ? null : supplier.getOAID();
                    boolean supported = oaid != null && !oaid.isEmpty();
                    deliverResult(callback, supported ? oaid : "unknown", supported);
                }
            });
            Logger.d("TrackingIO", "oaid InitSdk code: " + code);
        } catch (Error error) {
            Logger.d("TrackingIO", "oaid InitSdk error: " + error);
        }
    }

    void deliverResult(OaidCallback callback, String oaid, boolean supported) {
        synchronized (this) {
            if (resultDelivered) {
                return;
            }
            resultDelivered = true;
        }
        Logger.d("TrackingIO", "oaid: " + oaid + " supported: " + supported);
        callback.onOaidResult(oaid, supported);
    }
}
