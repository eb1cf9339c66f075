/*
 * Tests OAID requests made through the Oaid API and through OaidHelper's callback, varying the
 * device brand and the certificate asset name that MsaOaidSystem2 reads. request() requires the
 * API callback to fire exactly once before requestOaid returns. ASSET_FILE_NAME_CERT is a static
 * field that some tests overwrite.
 */
package com.talrator.mysdk.core.analytics.oaid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;

import com.reyun.tracking.oaid.OaidCallback;
import com.reyun.tracking.oaid.OaidHelper;
import com.talrator.mysdk.api.Oaid;
import com.talrator.mysdk.api.analytics.oaid.OaidErrorCode;
import com.talrator.mysdk.api.analytics.oaid.OaidInfo;
import com.talrator.mysdk.api.analytics.oaid.OaidRequestCallback;
import com.talrator.mysdk.api.util.ErrorResponse;
import com.talrator.plugins.msa.MsaOaidSystem2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OaidTest {

    /** Records each OaidInfo's OAID or each ErrorResponse's code, in order. */
    private static class Recorder implements OaidRequestCallback {
        /**
         * Holds OAID strings and error codes in the order the callbacks deliver them.
         */
        final List<Object> results = new ArrayList<>();

        @Override
        public void onOaidRequestComplete(OaidInfo oaidInfo) {
            results.add(oaidInfo.getOaid());
        }

        @Override
        public void onOaidRequestError(ErrorResponse errorResponse) {
            results.add(errorResponse.getErrCode());
        }
    }

    /**
     * Fails unless the callback ran exactly once before requestOaid returned, so a later or
     * repeated delivery breaks every test that uses it.
     */
    private static Object request() {
        Recorder recorder = new Recorder();
        Oaid.requestOaid(recorder);
        assertEquals(1, recorder.results.size());
        return recorder.results.get(0);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Returns the list at once. Results arrive only while the main looper is idled, which the
     * callers do afterwards.
     */
    private static List<String> helperResults() {
        final List<String> results = new ArrayList<>();
        new OaidHelper().getOaid(RuntimeEnvironment.getApplication(), new OaidCallback() {
            @Override
            public void onOaidResult(String oaid, boolean supported) {
                results.add(oaid + "/" + supported);
            }
        });
        return results;
    }

    @Test
    public void supportedBrandGetsOaidAndOaidHelperDeliversItOnce() {
        // With a supported brand the OAID is a non-empty string. The helper must deliver that same
        // value with supported true exactly once, even after 10 s of idling.
        ShadowBuild.setBrand("XiaoMi");
        Object oaid = request();
        assertTrue(String.valueOf(oaid), oaid instanceof String && !((String) oaid).isEmpty());

        List<String> results = helperResults();
        idle(10000);
        assertEquals(List.of(oaid + "/true"), results);
    }

    @Test
    public void oaidHelperReportsUnknownOnlyAfterTheTimeout() {
        ShadowBuild.setBrand("huawei");
        // With the certificate missing there is no OAID. The helper then reports unknown/false,
        // not within the first second of idling but by 11 s in total.
        MsaOaidSystem2.ASSET_FILE_NAME_CERT = "absent.pem";
        request();

        List<String> results = helperResults();
        idle(1000);
        assertTrue(results.isEmpty());
        idle(10000);
        assertEquals(List.of("unknown/false"), results);
    }

    @Test
    public void eachFailureGivesItsErrorCode() {
        ShadowBuild.setBrand("nokia");
        // A brand that the system does not support gives DEVICE_NOSUPPORT.
        assertEquals(OaidErrorCode.DEVICE_NOSUPPORT.getErrCode(), request());

        ShadowBuild.setBrand("huawei");
        MsaOaidSystem2.ASSET_FILE_NAME_CERT = "absent.pem";
        assertEquals(OaidErrorCode.CERTIFICATE_ERROR.getErrCode(), request());

        // The app's own certificate is the wrong one for another package.
        Context otherApp = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public String getPackageName() {
                return "com.other.game";
            }
        };
        // A new MsaOaidSystem2 built on the wrapper replaces the registered one, and the correct
        // asset name still gives CERTIFICATE_ERROR.
        OaidManager.INSTANCE.registerOaidSystem(new MsaOaidSystem2(otherApp));
        MsaOaidSystem2.ASSET_FILE_NAME_CERT = "com.obnevex.cert.pem";
        assertEquals(OaidErrorCode.CERTIFICATE_ERROR.getErrCode(), request());

        // Once null is registered there is no system, and a request reports NO_OAID_SYSTEM through
        // the error callback.
        OaidManager.INSTANCE.registerOaidSystem(null);
        assertEquals(OaidErrorCode.NO_OAID_SYSTEM.getErrCode(), request());
    }
}
