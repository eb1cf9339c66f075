/* Stand-in for the OceanEngine analytics SDK (com.bytedance.applog), which is not served: AppLog's settings. */
package com.bytedance.applog;

/**
 * The setters only store values that nothing but toString reads, and this stub's AppLog.init just
 * logs that string. In the SDK, these switches steer what it collects and reports.
 */
public class InitConfig {
    private final String aid;
    private final String channel;
    private int uriConfig;
    private boolean oaidEnabled;
    private boolean enablePlay;
    private boolean imeiEnable;
    private boolean macEnable;
    private boolean androidIdEnabled;
    private boolean operatorInfoEnabled;
    private boolean gaidEnabled;
    private boolean logEnable;

    public InitConfig(String aid, String channel) {
        this.aid = aid;
        this.channel = channel;
    }

    public void setUriConfig(int uriConfig) {
        this.uriConfig = uriConfig;
    }

    public void setOaidEnabled(boolean oaidEnabled) {
        this.oaidEnabled = oaidEnabled;
    }

    public void setEnablePlay(boolean enablePlay) {
        this.enablePlay = enablePlay;
    }

    public void setImeiEnable(boolean imeiEnable) {
        this.imeiEnable = imeiEnable;
    }

    public void setMacEnable(boolean macEnable) {
        this.macEnable = macEnable;
    }

    public void setAndroidIdEnabled(boolean androidIdEnabled) {
        this.androidIdEnabled = androidIdEnabled;
    }

    public void setOperatorInfoEnabled(boolean operatorInfoEnabled) {
        this.operatorInfoEnabled = operatorInfoEnabled;
    }

    public void setGaidEnabled(boolean gaidEnabled) {
        this.gaidEnabled = gaidEnabled;
    }

    public void setLogEnable(boolean logEnable) {
        this.logEnable = logEnable;
    }

    @Override
    public String toString() {
        return "aid=" + aid + " channel=" + channel + " uriConfig=" + uriConfig + " oaid=" + oaidEnabled
                + " play=" + enablePlay + " imei=" + imeiEnable + " mac=" + macEnable + " androidId=" + androidIdEnabled
                + " operatorInfo=" + operatorInfoEnabled + " gaid=" + gaidEnabled + " log=" + logEnable;
    }
}
