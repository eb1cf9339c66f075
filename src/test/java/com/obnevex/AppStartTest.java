package com.obnevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.talrator.mysdk.api.Oaid;
import com.talrator.mysdk.api.analytics.oaid.OaidInfo;
import com.talrator.mysdk.api.analytics.oaid.OaidRequestCallback;
import com.talrator.mysdk.api.util.ErrorResponse;
import com.talrator.mysdk.core.login.LoginManager;
import com.talrator.mysdk.core.login.LoginSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private static List<String> logLines(String tag, String contains) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(contains)) {
                lines.add(item.msg);
            }
        }
        return lines;
    }

    @Test
    public void appStartsFromManifestWithInitializersInDependencyOrderAndTracking() {
        assertNotNull(TestSupport.app());

        String ran = logLines("MySDK_Common", "AppStartup: running").toString();
        assertTrue(ran, ran.indexOf("ForegroundActivityExecutorInitializer") < ran.indexOf("AuroraInit"));
        assertTrue(ran, ran.indexOf("aurora.AuroraInit") < ran.indexOf("AuroraLoginInit"));
        assertTrue(ran, ran.indexOf("wechat.WeChatInit") < ran.indexOf("WeChatLoginInit"));
        assertTrue(ran, ran.contains("MsaOaidInit2"));

        List<LoginSystem> systems = ReflectionHelpers.getField(LoginManager.INSTANCE, "loginSystemList");
        List<String> names = new ArrayList<>();
        for (LoginSystem system : systems) {
            names.add(system.getName());
        }
        assertTrue(names.toString(), names.contains("aurora") && names.contains("wechat3"));

        // The MSA system answers for a brand it serves; without a registered system the answer
        // would be NO_OAID_SYSTEM.
        ShadowBuild.setBrand("huawei");
        final Object[] result = new Object[1];
        Oaid.requestOaid(new OaidRequestCallback() {
            @Override public void onOaidRequestComplete(OaidInfo oaidInfo) { result[0] = oaidInfo; }
            @Override public void onOaidRequestError(ErrorResponse errorResponse) { result[0] = errorResponse; }
        });
        TestSupport.waitFor(() -> result[0] != null);
        assertTrue(String.valueOf(result[0]), result[0] instanceof OaidInfo);

        assertEquals(1, logLines("Sgg", "event=create").size());
    }
}
