// Stand-in for the JVerification SDK's (JIGUANG/Aurora one-tap sign-in) LoginSettings: it keeps
// the settings of a loginAuth call.
package cn.jiguang.verifysdk.api;

public class LoginSettings {
    private boolean autoFinish;
    private int timeout;
    private AuthPageEventListener authPageEventListener;

    public void setAutoFinish(boolean autoFinish) {
        this.autoFinish = autoFinish;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setAuthPageEventListener(AuthPageEventListener authPageEventListener) {
        this.authPageEventListener = authPageEventListener;
    }

    @Override
    public String toString() {
        return "LoginSettings{autoFinish=" + autoFinish + ", timeout=" + timeout + ", authPageEventListener=" + authPageEventListener + "}";
    }
}
