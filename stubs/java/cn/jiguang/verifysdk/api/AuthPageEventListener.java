// Stand-in for the JVerification SDK's (JIGUANG/Aurora one-tap sign-in) AuthPageEventListener.
package cn.jiguang.verifysdk.api;

public abstract class AuthPageEventListener {
    public abstract void onEvent(int type, String event);
}
