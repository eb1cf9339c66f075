/*
 * Checks what starting the app from its manifest under Robolectric leaves behind: the order of the
 * "AppStartup: running" log lines, the login systems and OAID system held by their managers, and
 * the tracking create event. The managers' private fields are read by reflection, so renaming
 * loginSystemList or oaidSystem breaks this test at run time, not at compile time.
 */
package com.obnevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.talrator.mysdk.core.analytics.oaid.OaidManager;
import com.talrator.mysdk.core.login.LoginManager;
import com.talrator.mysdk.core.login.LoginSystem;
import com.talrator.plugins.msa.MsaOaidSystem2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Keeps, in log order, each message under the tag that contains the substring; the list is
     * empty when none match.
     */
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

        // All matching lines are joined into one string so that initializer order can be compared
        // with indexOf. A missing name gives -1, so the executor is checked to be present before
        // it is compared.
        String ran = logLines("MySDK_Common", "AppStartup: running").toString();
        int executor = ran.indexOf("ForegroundActivityExecutorInitializer");
        assertTrue(ran, executor >= 0 && executor < ran.indexOf("AuroraInit") && executor < ran.indexOf("WeChatInit"));
        assertTrue(ran, ran.indexOf("aurora.AuroraInit") < ran.indexOf("AuroraLoginInit"));
        assertTrue(ran, ran.indexOf("wechat.WeChatInit") < ran.indexOf("WeChatLoginInit"));
        // Only presence is checked for the OAID initializer, not its position.
        assertTrue(ran, ran.contains("MsaOaidInit2"));

        List<LoginSystem> systems = ReflectionHelpers.getField(LoginManager.INSTANCE, "loginSystemList");
        List<String> names = new ArrayList<>();
        for (LoginSystem system : systems) {
            names.add(system.getName());
        }
        assertTrue(names.toString(), names.contains("aurora") && names.contains("wechat3"));

        assertTrue(ReflectionHelpers.getField(OaidManager.INSTANCE, "oaidSystem") instanceof MsaOaidSystem2);

        // Exactly one create line, so both a missing and a repeated create event fail the test.
        assertEquals(1, logLines("Sgg", "event=create").size());
    }
}
