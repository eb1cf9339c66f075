/*
 * Stand-in for the MSA device identifier SDK (com.bun.miitmdid), which is not served. InitCert
 * accepts a PEM certificate whose subject CN is the app's package; the last InitCert decides.
 * InitSdk without an accepted certificate returns 1008616; otherwise it calls onSupport with an
 * OAID that is a stable hash of the device's ANDROID_ID and returns 1008610.
 */
package com.bun.miitmdid.core;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.pojo.IdSupplierImpl;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.UUID;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

public class MdidSdkHelper {
    private static final String TAG = "MdidSdk";
    private static boolean certAccepted;
    private static long globalTimeoutMs;

    public static boolean InitCert(Context context, String pemCertificate) {
        boolean accepted = false;
        try {
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(pemCertificate.getBytes(StandardCharsets.US_ASCII)));
            for (Rdn rdn : new LdapName(cert.getSubjectX500Principal().getName()).getRdns()) {
                if (rdn.getType().equalsIgnoreCase("CN") && context.getPackageName().equals(rdn.getValue())) {
                    accepted = true;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "InitCert: unreadable certificate: " + e);
        }
        certAccepted = accepted;
        return accepted;
    }

    /** The result arrives before InitSdk returns, so the timeout is only kept. */
    public static void setGlobalTimeout(long timeoutMs) {
        globalTimeoutMs = timeoutMs;
    }

    public static int InitSdk(Context context, boolean isSDKLogOn, boolean isGetOAID, boolean isGetVAID,
                              boolean isGetAAID, IIdentifierListener listener) {
        if (!certAccepted) {
            Log.w(TAG, "InitSdk: no accepted certificate");
            return 1008616;
        }
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String oaid = UUID.nameUUIDFromBytes(String.valueOf(androidId).getBytes(StandardCharsets.UTF_8)).toString();
        if (isSDKLogOn) {
            Log.d(TAG, "InitSdk: oaid " + oaid + " (timeout " + globalTimeoutMs + " ms)");
        }
        listener.onSupport(new IdSupplierImpl(isGetOAID ? oaid : null));
        return 1008610;
    }
}
